/*
 * Drives reader v2's screen from a ReaderViewModel. Lifecycle effects load the chapter and start,
 * pause and stop reading tracking, while remembered flags switch the bottom menu, the chapter list
 * and the comment sheet. The chapter-comment and paragraph-comment view models are created once,
 * re-initialised whenever the chapter id changes and disposed with the screen. In simulation mode,
 * pagination re-runs whenever the chapter, the measured page size or the font settings change.
 * Otherwise the paragraphs are split once per chapter for the scrolling column.
 */
package com.example.hutaoappv1.ui.reader_v2

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.key
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.text.rememberTextMeasurer
import com.example.hutaoappv1.data.model.PageAnimType
import com.example.hutaoappv1.data.model.ReaderConfigStore
import com.example.hutaoappv1.data.model.ReadingMode
import com.example.hutaoappv1.ui.reader_v3.ReaderLoadState
import com.example.hutaoappv1.ui.reader_v3.ReaderScreenEffects
import com.example.hutaoappv1.ui.reader_v3.ReaderScrollColumn
import com.example.hutaoappv1.ui.reader_v3.dp.DpSheet
import com.example.hutaoappv1.ui.reader_v3.dp.DpViewModel
import com.example.hutaoappv1.ui.reader_v3.comment.CommentReplySheet
import com.example.hutaoappv1.ui.reader_v3.comment.CommentViewModel

/**
 * The reader v2 root: loads the chapter (or the local text, with ids 0), shows it as a scrolling
 * column (or, in page mode with the simulation turn, in SimulationPageReader), and on a tap a bar
 * with the previous / next chapter, the catalogue, the comments and the bookshelf.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReadingScreen(
    viewModel: ReaderViewModel,
    bookId: Int,
    articleId: Int,
    sourceFileName: String? = null,
    text: String? = null,
    onBack: () -> Unit
) {
    val config = viewModel.config
    val density = LocalDensity.current
    val context = LocalContext.current

    // The density is stored before either load starts. On pause and on leave, the position is
    // saved before tracking pauses or stops, and leaving also saves the reader config last.
    ReaderScreenEffects(
        bookId, articleId, text,
        onLoad = {
            viewModel.screenDensity = density.density
            if (text != null) {
                viewModel.loadLocalText(sourceFileName ?: "", text)
            } else {
                viewModel.loadArticle(bookId, articleId, sourceFileName ?: "")
                // Tracking starts only when both ids are above 0, so local text, opened with ids
                // 0, is never tracked.
                if (bookId > 0 && articleId > 0) viewModel.startTracking(bookId, articleId)
            }
        },
        onPause = { viewModel.savePosition(); viewModel.pauseTracking() },
        onResume = { viewModel.resumeTracking() },
        onLeave = { viewModel.savePosition(); viewModel.sessionTracker.stop(); ReaderConfigStore.save(config) }
    )

    var showMenu by remember { mutableStateOf(false) }
    var showChapterList by remember { mutableStateOf(false) }
    var showComments by remember { mutableStateOf(false) }
    // Back closes the menu while it is open. With the menu hidden this handler is disabled, and
    // back falls through to the next handler.
    BackHandler(enabled = showMenu) { showMenu = false }

    val article = viewModel.articleData
    // The chapter comments and paragraph comments (reader v3's view models and sheets) follow the chapter on screen
    val commentVm = remember { CommentViewModel() }
    val dpVm = remember { DpViewModel() }
    // Keyed on Unit, so both view models are disposed once, when the screen leaves composition,
    // and not on chapter changes.
    DisposableEffect(Unit) { onDispose { commentVm.dispose(); dpVm.dispose() } }
    // Re-runs only when the chapter id changes. An id of 0 or less, as for local text or no
    // chapter, leaves both view models uninitialised.
    LaunchedEffect(article?.articleId) {
        val id = article?.articleId?.toInt() ?: 0
        if (id > 0) { commentVm.initArticle(id); dpVm.initArticle(id, article?.dpStats) }
    }
    // Page mode with the simulation turn: the pages are cut to the page's text area
    val simulation = config.readingMode == ReadingMode.PAGE && config.pageAnimType == PageAnimType.SIMULATION
    val textMeasurer = rememberTextMeasurer()
    // The screen's size until the first page reports its text area (a page shows only once paginated)
    var containerW by remember { mutableIntStateOf(0) }
    var containerH by remember { mutableIntStateOf(0) }
    var pageW by remember { mutableIntStateOf(0) }
    var pageH by remember { mutableIntStateOf(0) }
    // Example: before any page reports, pageW is 0, so a 1080×2340 container is used. Once the
    // first page reports a 1000×2100 text area, these values change and pagination re-runs with
    // them.
    val paginateW = if (pageW > 0) pageW else containerW
    val paginateH = if (pageH > 0) pageH else containerH
    // The keys include font size, line height and padding, so changing any of them re-paginates.
    // Pagination waits for both dimensions to be positive and runs only in simulation mode.
    LaunchedEffect(article, paginateW, paginateH, config.fontSize, config.lineHeightMultiplier, config.horizontalPadding) {
        if (simulation && article != null && paginateW > 0 && paginateH > 0) viewModel.initPagination(article.articleContent, textMeasurer, paginateW, paginateH)
    }
    // Scroll mode splits the cleaned text on every single newline, so blank lines become empty
    // items. The split is recomputed only when the article changes.
    val paragraphs = remember(article) { article?.let { cleanText(it.articleContent).split("\n") } ?: emptyList() }
    val listState = rememberLazyListState()
    // Each newly loaded chapter starts the column back at its first item.
    LaunchedEffect(article) { if (article != null) listState.scrollToItem(0) }

    // onSizeChanged records the whole screen box, which serves as the pagination size until a page
    // reports its own text area.
    Box(Modifier.fillMaxSize().background(config.opaqueBackgroundColor).onSizeChanged { containerW = it.width; containerH = it.height }) {
        when {
            // Without an article the load state shows progress or the error, and the menu below
            // also stays hidden.
            article == null -> ReaderLoadState(viewModel.isLoading, viewModel.errorMsg, config, onBack)
            // A new chapter starts on a fresh page-curl state at the pager's centre page
            simulation -> key(article.articleId) {
                // currentTime is formatted only when this screen recomposes, so the clock does not
                // tick on its own. onContentSizeChanged feeds the page's text area back into pageW
                // and pageH, and through them into pagination.
                SimulationPageReader(
                    viewModel = viewModel, dpVm = dpVm, commentVm = commentVm,
                    onPrevChapter = { viewModel.navigateToChapter(viewModel.currentBookId, viewModel.prevArticleId) },
                    onOpenChapterList = { showChapterList = true },
                    onNextChapter = { viewModel.navigateToChapter(viewModel.currentBookId, viewModel.nextArticleId) },
                    onWriteComment = { showComments = true },
                    onViewAllComments = { showComments = true },
                    onCenterTap = { showMenu = !showMenu },
                    chapterTitle = article.articleTitle,
                    currentTime = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date()),
                    batteryLevel = 100,
                    topPadding = 24.dp,
                    navBarPadding = 0.dp,
                    onContentSizeChanged = { w, h -> pageW = w; pageH = h }
                )
            }
            else -> ReaderScrollColumn(article.articleTitle, paragraphs, config, buildReaderTextStyle(config), listState, onTap = { showMenu = !showMenu }) {
                item(content = ReadingScreenComposables.listBottomSpacer)
            }
        }

        if (showMenu && article != null) {
            // The catalogue, comments and bookshelf buttons are disabled when bookId is 0 or less,
            // as it is for local text.
            val online = bookId > 0
            // A flow row, so the buttons wrap on a narrow screen rather than run off it
            FlowRow(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(config.opaqueBackgroundColor).padding(8.dp),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceEvenly
            ) {
                TextButton(onClick = onBack) { Text("返回", color = config.textColor) }
                // The chapter buttons follow hasPrevChapter and hasNextChapter and use the view
                // model's currentBookId rather than the bookId parameter. Unlike the catalogue and
                // comments buttons, they leave the menu open.
                TextButton(enabled = viewModel.hasPrevChapter, onClick = {
                    viewModel.navigateToChapter(viewModel.currentBookId, viewModel.prevArticleId)
                }) { Text("上一章", color = config.textColor) }
                TextButton(enabled = online, onClick = { showChapterList = true; showMenu = false }) { Text("目录", color = config.textColor) }
                TextButton(enabled = online, onClick = { showComments = true; showMenu = false }) { Text("评论", color = config.textColor) }
                // The label follows isInBookshelf, and the toggle's message is shown as a toast on
                // success and on failure alike.
                TextButton(enabled = online, onClick = {
                    viewModel.toggleBookshelf { _, msg -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
                }) { Text(if (viewModel.isInBookshelf) "移出书架" else "加入书架", color = config.textColor) }
                TextButton(enabled = viewModel.hasNextChapter, onClick = {
                    viewModel.navigateToChapter(viewModel.currentBookId, viewModel.nextArticleId)
                }) { Text("下一章", color = config.textColor) }
            }
        }
    }

    if (showChapterList) {
        // The current chapter falls back to the articleId parameter until a chapter has loaded.
        // Choosing a chapter closes the sheet before navigating.
        ChapterListSheet(
            viewModel = viewModel,
            currentArticleId = viewModel.articleData?.articleId?.toInt() ?: articleId,
            onDismiss = { showChapterList = false },
            onSelectChapter = { selectedId, _ ->
                showChapterList = false
                viewModel.navigateToChapter(viewModel.currentBookId, selectedId)
            }
        )
    }

    if (showComments) {
        ReaderCommentSheet(commentVm, config, onDismiss = { showComments = false })
    }
    // These two sheets are composed regardless of the show flags, with their secondary text at
    // half the text colour's alpha.
    CommentReplySheet(commentVm, config.textColor, config.textColor.copy(alpha = 0.5f), config.opaqueBackgroundColor)
    DpSheet(dpVm, config.textColor, config.textColor.copy(alpha = 0.5f), config.opaqueBackgroundColor)
}

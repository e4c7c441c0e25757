/*
 * Wires one reader screen together. ReaderScreenEffects drives loading and the lifecycle hooks,
 * and a handful of remembered flags decide which overlay is open. The loaded article feeds either
 * paragraphs for the scroll column or pagination for page mode, which also needs the page size
 * measured by SimulationPageReader. The catalogue, settings, listen panel, paragraph-comment sheet
 * and share flow are composed after the main Box, each switched by its own state.
 */
package com.example.hutaoappv1.ui.reader

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.example.hutaoappv1.data.model.ReaderConfigStore
import com.example.hutaoappv1.data.model.ReadingMode
import com.example.hutaoappv1.ui.reader.tts.ReaderTtsPanel
import com.example.hutaoappv1.ui.reader_v3.ReaderLoadState
import com.example.hutaoappv1.ui.reader_v3.ReaderScreenEffects
import com.example.hutaoappv1.ui.reader_v3.ReaderScrollColumn
import com.example.hutaoappv1.ui.reader_v3.ReaderTtsAutoNext
import com.example.hutaoappv1.ui.reader_v3.buildReaderTtsArticle
import com.example.hutaoappv1.ui.reader_v3.shareReaderChapter
import com.example.hutaoappv1.ui.reader_v3.openReaderFeedback
import com.example.hutaoappv1.ui.reader_v3.comment.CommentViewModel
import com.example.hutaoappv1.ui.reader_v3.dp.DpSheet
import com.example.hutaoappv1.ui.reader_v3.dp.DpViewModel
import com.example.hutaoappv1.ui.screens.messages.MessagesNovelShareDraft
import com.example.hutaoappv1.ui.screens.messages.MessagesNovelShareFlow

/**
 * The reader v1 root: loads the chapter (or the local text, with ids 0), shows it as a scrolling
 * column (or, in page mode, turns its pages in SimulationPageReader), and on a tap the menu
 * (ReaderMenuOverlay) with the previous / next chapter, the bookshelf, share, feedback, v1's listen
 * panel, the catalogue (ChapterListSheet) and the settings (ReaderSettingsSheet).
 */
@Composable
fun ReadingScreen(
    viewModel: ReaderViewModel,
    bookId: Int,
    articleId: Int,
    title: String? = null,
    content: String? = null,
    onBack: () -> Unit
) {
    val config = viewModel.config
    val density = LocalDensity.current

    // onLoad sets the screen density before any load, and passed content takes the local path.
    // Reading time is tracked only when both ids are positive, so a local text with ids 0 is never
    // tracked. Pausing and leaving both save the position; leaving also stops the session tracker
    // and saves the config.
    ReaderScreenEffects(
        bookId, articleId, content,
        onLoad = {
            viewModel.screenDensity = density.density
            if (content != null) {
                viewModel.loadLocalText(title ?: "", content)
            } else {
                viewModel.loadArticle(bookId, articleId, title ?: "")
                if (bookId > 0 && articleId > 0) viewModel.startTracking(bookId, articleId)
            }
        },
        onPause = { viewModel.savePosition(); viewModel.pauseTracking() },
        onResume = { viewModel.resumeTracking() },
        onLeave = { viewModel.savePosition(); viewModel.sessionTracker.stop(); ReaderConfigStore.save(config) }
    )

    var showMenu by remember { mutableStateOf(false) }
    // Back is intercepted only while the menu is open, and then it just closes the menu; otherwise
    // it goes to the normal back handling.
    BackHandler(enabled = showMenu) { showMenu = false }
    val context = LocalContext.current
    var showTts by remember { mutableStateOf(false) }
    var showChapterList by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var novelShareDraft by remember { mutableStateOf<MessagesNovelShareDraft?>(null) }
    // Rebuilt from the view model's current fields on every call, so the listen panel and
    // auto-next get the chapter loaded at call time.
    fun ttsArticle() = buildReaderTtsArticle(viewModel.articleData, viewModel.cleanedText, viewModel.bookTitle, viewModel.nextArticleId, viewModel.nextArticleTitle, viewModel.currentBookId)
    ReaderTtsAutoNext(viewModel, viewModel.articleData?.articleId, { nextId -> viewModel.navigateToChapter(viewModel.currentBookId, nextId) }, ::ttsArticle)

    val article = viewModel.articleData
    // Recomputed only when the article object changes: the content is cleaned, then split into one
    // paragraph per line.
    val paragraphs = remember(article) { article?.let { cleanText(it.articleContent).split("\n") } ?: emptyList() }
    val listState = rememberLazyListState()
    // A newly loaded chapter starts at the top of the scroll column.
    LaunchedEffect(article) { if (article != null) listState.scrollToItem(0) }

    // Page mode: the chapter's comments and paragraph comments, and the pages cut to the page's text area
    val pageMode = config.readingMode == ReadingMode.PAGE
    // Both view models outlive chapter changes and are disposed once, when the screen leaves
    // composition.
    val commentVm = remember { CommentViewModel() }
    val dpVm = remember { DpViewModel() }
    DisposableEffect(Unit) { onDispose { commentVm.dispose(); dpVm.dispose() } }
    // Keyed on id and mode, so switching into page mode loads the chapter's comments; scroll mode
    // and an id of 0 skip it.
    LaunchedEffect(article?.articleId, pageMode) {
        val id = article?.articleId?.toInt() ?: 0
        if (pageMode && id > 0) { commentVm.initArticle(id); dpVm.initArticle(id, article?.dpStats) }
    }
    val textMeasurer = rememberTextMeasurer()
    // Both start at 0 and are set by SimulationPageReader's onContentSizeChanged; pagination waits
    // until both are positive.
    var pageW by remember { mutableIntStateOf(0) }
    var pageH by remember { mutableIntStateOf(0) }
    // Pagination reruns on a new article, a new page size, or a change of font size, line height
    // or horizontal padding.
    LaunchedEffect(article, pageW, pageH, config.fontSize, config.lineHeightMultiplier, config.horizontalPadding) {
        if (pageMode && article != null && pageW > 0 && pageH > 0) viewModel.initPagination(article.articleContent, textMeasurer, pageW, pageH)
    }

    Box(Modifier.fillMaxSize().background(config.opaqueBackgroundColor)) {
        when {
            article == null -> ReaderLoadState(viewModel.isLoading, viewModel.errorMsg, config, onBack)
            // A new chapter starts on a fresh page-curl state at the pager's centre page
            pageMode -> key(article.articleId) {
                SimulationPageReader(
                    viewModel = viewModel, commentVm = commentVm, dpVm = dpVm,
                    onCenterTap = { showMenu = !showMenu },
                    chapterTitle = article.articleTitle,
                    currentTime = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date()),
                    percent = 100,
                    topPadding = 24.dp,
                    bottomPadding = 0.dp,
                    onContentSizeChanged = { w, h -> pageW = w; pageH = h }
                )
            }
            else -> ReaderScrollColumn(article.articleTitle, paragraphs, config, buildReaderTextStyle(config), listState, onTap = { showMenu = !showMenu })
        }

        // The menu is shown only with a loaded article, since several of its actions use it.
        if (showMenu && article != null) {
            val nav = com.example.hutaoappv1.LocalAppNavigator.current
            ReaderMenuOverlay(
                viewModel = viewModel,
                onBack = onBack,
                onDismiss = { showMenu = false },
                // A book's chapter goes into a chat (the novel share flow); a local text to the system share.
                onShare = {
                    showMenu = false
                    novelShareDraft = shareReaderChapter(context, viewModel.currentBookId, viewModel.bookTitle, viewModel.bookInfo?.bookCover.orEmpty(), viewModel.bookInfo?.authorName.orEmpty(), article)
                },
                onListen = { showMenu = false; showTts = true },
                onFeedback = { openReaderFeedback(nav, viewModel.currentBookId, viewModel.bookTitle, article, viewModel.readingProgress) },
                onOpenSettings = { showMenu = false; showSettings = true },
                onOpenChapterList = { showMenu = false; showChapterList = true },
                onPrevChapter = { viewModel.navigateToChapter(viewModel.currentBookId, viewModel.prevArticleId) },
                onNextChapter = { viewModel.navigateToChapter(viewModel.currentBookId, viewModel.nextArticleId) }
            )
        }
    }
    if (showChapterList) {
        // Before the chapter has loaded, the route's articleId marks the current chapter.
        ChapterListSheet(viewModel, article?.articleId?.toInt() ?: articleId, onDismiss = { showChapterList = false }) { selectedId ->
            showChapterList = false
            viewModel.navigateToChapter(viewModel.currentBookId, selectedId)
        }
    }
    if (showSettings) {
        ReaderSettingsSheet(viewModel, onDismiss = { showSettings = false })
    }
    // Listen from the paragraph of the current position
    val tts = if (showTts) ttsArticle() else null
    if (tts != null) {
        // The character offset is clamped to the text length, so 5,200 on a 5,000-character text
        // counts as 5,000 when finding the paragraph to start from.
        ReaderTtsPanel(tts, computeGlobalDpIdxOffset(viewModel.cleanedText, viewModel.currentCharOffset.coerceAtMost(viewModel.cleanedText.length)), onDismiss = { showTts = false })
    }
    DpSheet(dpVm, config.textColor, config.textColor.copy(alpha = 0.5f), config.opaqueBackgroundColor)
    // The share flow is visible exactly while a draft exists. onShare sets the draft from
    // shareReaderChapter, and dismissing clears it.
    MessagesNovelShareFlow(visible = novelShareDraft != null, draft = novelShareDraft, onDismiss = { novelShareDraft = null })
}

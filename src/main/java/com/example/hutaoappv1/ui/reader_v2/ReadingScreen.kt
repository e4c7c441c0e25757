package com.example.hutaoappv1.ui.reader_v2

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.hutaoappv1.data.model.ReaderConfigStore
import com.example.hutaoappv1.ui.reader_v3.comment.CommentReplySheet
import com.example.hutaoappv1.ui.reader_v3.comment.CommentViewModel

/**
 * The reader v2 root: loads the chapter (or the local text, with ids 0), shows it as a scrolling
 * column, and on a tap a bar with the previous / next chapter, the catalogue and the bookshelf.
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
    val lifecycleOwner = LocalLifecycleOwner.current

    LaunchedEffect(bookId, articleId, text) {
        viewModel.screenDensity = density.density
        if (text != null) {
            viewModel.loadLocalText(sourceFileName ?: "", text)
        } else {
            viewModel.loadArticle(bookId, articleId, sourceFileName ?: "")
            if (bookId > 0 && articleId > 0) viewModel.startTracking(bookId, articleId)
        }
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> { viewModel.savePosition(); viewModel.pauseTracking() }
                Lifecycle.Event.ON_RESUME -> viewModel.resumeTracking()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            viewModel.savePosition()
            ReaderConfigStore.save(config)
        }
    }

    var showMenu by remember { mutableStateOf(false) }
    var showChapterList by remember { mutableStateOf(false) }
    var showComments by remember { mutableStateOf(false) }
    BackHandler(enabled = showMenu) { showMenu = false }

    val article = viewModel.articleData
    // The chapter comments (reader v3's comment view model and sheet pieces) follow the chapter on screen
    val commentVm = remember { CommentViewModel() }
    DisposableEffect(Unit) { onDispose { commentVm.dispose() } }
    LaunchedEffect(article?.articleId) {
        val id = article?.articleId?.toInt() ?: 0
        if (id > 0) commentVm.initArticle(id)
    }
    val paragraphs = remember(article) { article?.let { cleanText(it.articleContent).split("\n") } ?: emptyList() }
    val listState = rememberLazyListState()
    LaunchedEffect(article) { if (article != null) listState.scrollToItem(0) }

    Box(Modifier.fillMaxSize().background(config.opaqueBackgroundColor)) {
        when {
            viewModel.isLoading && article == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            article == null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(viewModel.errorMsg ?: "获取失败，请稍后重试", color = config.textColor, fontSize = 15.sp)
                TextButton(onClick = onBack) { Text("返回") }
            }
            else -> LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { showMenu = !showMenu }
                    .padding(horizontal = config.horizontalPaddingDp)
            ) {
                item {
                    Text(
                        text = article.articleTitle,
                        modifier = Modifier.fillMaxWidth().padding(top = 48.dp, bottom = 16.dp),
                        color = config.textColor,
                        fontSize = (config.fontSize + 6).sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = config.fontFamily
                    )
                }
                items(paragraphs) { para ->
                    Text(
                        text = if (config.firstLineIndentEnabled) "\u3000".repeat(config.firstLineIndentCount) + para else para,
                        modifier = Modifier.fillMaxWidth().padding(bottom = config.paragraphSpacingDp),
                        style = buildReaderTextStyle(config).copy(color = config.articleTextColor)
                    )
                }
                item(content = ReadingScreenComposables.`lambda$_1992582288`)
            }
        }

        if (showMenu && article != null) {
            val online = bookId > 0
            // A flow row, so the buttons wrap on a narrow screen rather than run off it
            FlowRow(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(config.opaqueBackgroundColor).padding(8.dp),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceEvenly
            ) {
                TextButton(onClick = onBack) { Text("返回", color = config.textColor) }
                TextButton(enabled = viewModel.hasPrevChapter, onClick = {
                    viewModel.navigateToChapter(viewModel.currentBookId, viewModel.prevArticleId)
                }) { Text("上一章", color = config.textColor) }
                TextButton(enabled = online, onClick = { showChapterList = true; showMenu = false }) { Text("目录", color = config.textColor) }
                TextButton(enabled = online, onClick = { showComments = true; showMenu = false }) { Text("评论", color = config.textColor) }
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
    CommentReplySheet(commentVm, config.textColor, config.textColor.copy(alpha = 0.5f), config.opaqueBackgroundColor)
}

package com.example.hutaoappv1.ui.reader_v3

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.hutaoappv1.data.model.ReaderConfigStore
import com.example.hutaoappv1.data.model.ReadingMode
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The reader v3 root: loads the chapter (or the local text), shows it in scroll or page mode, and
 * hosts the menu and the sheets. Local text passes ids 0 with its title and content.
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
    val textMeasurer = rememberTextMeasurer()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Load once per chapter (or per local text)
    LaunchedEffect(bookId, articleId, content) {
        viewModel.screenDensity = density.density
        if (content != null) {
            viewModel.loadLocalText(title ?: "", content)
        } else {
            viewModel.loadArticle(bookId, articleId, title ?: "")
            if (bookId > 0 && articleId > 0) viewModel.startTracking(bookId, articleId)
        }
    }

    // Pause / resume the trackers and save the position with the screen's lifecycle
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    viewModel.savePosition()
                    viewModel.pauseTracking()
                }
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
    BackHandler(enabled = showMenu) { showMenu = false }

    val article = viewModel.articleData
    val cleaned = remember(article) { article?.let { cleanText(it.articleContent) } ?: "" }
    var containerW by remember { mutableIntStateOf(0) }
    var containerH by remember { mutableIntStateOf(0) }

    // Paginate (and set the view model's cleaned text) once the text and the container are known
    LaunchedEffect(cleaned, containerW, containerH, config.fontSize, config.lineHeightMultiplier, config.horizontalPadding) {
        if (cleaned.isNotEmpty() && containerW > 0 && containerH > 0) {
            viewModel.initPagination(cleaned, textMeasurer, containerW, containerH)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(config.opaqueBackgroundColor)
            .onSizeChanged { containerW = it.width; containerH = it.height }
    ) {
        when {
            viewModel.isLoading && article == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            article == null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(viewModel.errorMsg ?: "获取失败，请稍后重试", color = config.textColor, fontSize = 15.sp)
                TextButton(onClick = onBack) { Text("返回") }
            }
            else -> ScrollModeContent(viewModel, cleaned, onCenterTap = { showMenu = !showMenu })
        }
    }
}

@Composable
private fun ScrollModeContent(viewModel: ReaderViewModel, cleaned: String, onCenterTap: () -> Unit) {
    val config = viewModel.config
    val paragraphs = remember(cleaned) { cleaned.split("\n") }
    val headerOffset = 1
    val scrollState = rememberLazyListState(
        initialFirstVisibleItemIndex = viewModel.restoredScrollIndex.coerceAtLeast(0),
        initialFirstVisibleItemScrollOffset = viewModel.restoredScrollPixelOffset
    )
    val context = LocalContext.current
    val autoRead = remember { AutoReadController(context) }
    val lastValue = remember { Ref.FloatRef() }
    val lastMs = remember { Ref.LongRef() }

    // Progress from the first visible paragraph; the last paragraph on screen means 100%
    LaunchedEffect(scrollState, paragraphs) {
        snapshotFlow {
            val info = scrollState.layoutInfo
            val atEnd = info.visibleItemsInfo.lastOrNull()?.index == info.totalItemsCount - 1 && !scrollState.canScrollForward
            val idx = (scrollState.firstVisibleItemIndex - headerOffset).coerceAtLeast(0)
            val progress = if (atEnd) 100f else idx * 100f / paragraphs.size.coerceAtLeast(1)
            Triple(scrollState.firstVisibleItemIndex, scrollState.firstVisibleItemScrollOffset, progress)
        }.distinctUntilChanged().collect(ScrollProgressCollector(viewModel, autoRead, lastValue, lastMs))
    }
    // Seeks from the progress slider (a pending one first, then new ones)
    LaunchedEffect(scrollState, paragraphs) {
        viewModel.pendingScrollSeekPercent?.let { ScrollSeekCollector(paragraphs.size, headerOffset, scrollState, viewModel).emit(it) }
        viewModel.scrollSeekRequest.collect(ScrollSeekCollector(paragraphs.size, headerOffset, scrollState, viewModel))
    }
    // Page-wise scroll requests (volume keys, auto-read)
    LaunchedEffect(scrollState) {
        viewModel.scrollNavRequest.collect(ScrollByPageCollector(scrollState))
    }
    // A server progress without a local position: seek to it once
    LaunchedEffect(paragraphs) {
        if (viewModel.restoredScrollIndex < 0 && viewModel.restoredProgress > 0f) {
            ScrollSeekCollector(paragraphs.size, headerOffset, scrollState, viewModel).emit(viewModel.restoredProgress)
        }
    }

    LazyColumn(
        state = scrollState,
        modifier = Modifier
            .fillMaxSize()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onCenterTap)
            .padding(horizontal = config.horizontalPaddingDp)
    ) {
        item {
            Text(
                text = viewModel.articleData?.articleTitle ?: "",
                modifier = Modifier.fillMaxWidth().padding(top = 48.dp, bottom = 16.dp),
                color = config.textColor,
                fontSize = (config.fontSize + 6).sp,
                fontWeight = FontWeight.Bold,
                fontFamily = config.fontFamily
            )
        }
        itemsIndexed(paragraphs) { _, para ->
            Text(
                text = if (config.firstLineIndentEnabled) "\u3000".repeat(config.firstLineIndentCount) + para else para,
                modifier = Modifier.fillMaxWidth().padding(bottom = config.paragraphSpacingDp),
                style = buildReaderTextStyle(config).copy(color = config.articleTextColor)
            )
        }
        item(content = ReadingScreenComposables.bottomSpacer)
    }
}

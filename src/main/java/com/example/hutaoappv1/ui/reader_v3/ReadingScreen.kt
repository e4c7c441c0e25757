/*
 * Runs the reader v3 screen: it loads the chapter or local text, measures the space, paginates,
 * and picks a body before layering the menu, sheets and share flow on top. ReadingScreen owns the
 * UI flags and the per-screen comment, dp and auto-read helpers. It re-paginates the view model
 * whenever the text, the measured area or a setting that affects text changes. The body is chosen
 * from the load or error state, the simulation page reader, the pager and the scroll list.
 * ScrollModeContent and PagerModeContent turn the view model's request flows (seeks, page steps)
 * into scroll or pager moves and report position and progress back through collectors and
 * handlers.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import com.example.hutaoappv1.data.model.PageAnimType
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.example.hutaoappv1.data.model.ReaderTheme
import com.example.hutaoappv1.ui.reader_v3.comment.CommentReplySheet
import com.example.hutaoappv1.ui.screens.messages.MessagesNovelShareDraft
import com.example.hutaoappv1.ui.screens.messages.MessagesNovelShareFlow
import com.example.hutaoappv1.ui.reader_v3.comment.CommentViewModel
import com.example.hutaoappv1.ui.reader_v3.dp.DpSheet
import com.example.hutaoappv1.ui.reader_v3.dp.DpViewModel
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.data.model.ReaderConfigStore
import com.example.hutaoappv1.data.model.ReadingMode
import com.example.hutaoappv1.ui.reader.tts.ReaderTtsPanel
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
    // The text measurer is handed to initPagination so pages are measured with the same engine
    // that draws the text.
    val textMeasurer = rememberTextMeasurer()

    // Load once per chapter (or per local text); pause / resume the trackers and save the position
    // with the screen's lifecycle
    ReaderScreenEffects(
        bookId, articleId, content,
        onLoad = {
            viewModel.screenDensity = density.density
            if (content != null) {
                // A local text is loaded without starting the reading trackers.
                viewModel.loadLocalText(title ?: "", content)
            } else {
                viewModel.loadArticle(bookId, articleId, title ?: "")
                // Tracking starts only when both ids are positive.
                if (bookId > 0 && articleId > 0) viewModel.startTracking(bookId, articleId)
            }
        },
        onPause = {
            viewModel.savePosition()
            viewModel.pauseTracking()
        },
        onResume = { viewModel.resumeTracking() },
        onLeave = {
            viewModel.savePosition()
            viewModel.sessionTracker.stop()
            // The kept view model shows no pages of this visit when the book opens again
            viewModel.articleData = null
            ReaderConfigStore.save(config)
        }
    )

    val context = LocalContext.current
    // These helpers are remembered for the screen's lifetime, and the DisposableEffect below
    // releases them once the screen leaves composition.
    val commentVm = remember { CommentViewModel() }
    val dpVm = remember { DpViewModel() }
    val autoRead = remember { AutoReadController(context) }
    DisposableEffect(Unit) {
        onDispose {
            commentVm.dispose()
            dpVm.dispose()
            autoRead.stop()
        }
    }

    var showMenu by remember { mutableStateOf(false) }
    var showChapterList by remember { mutableStateOf(false) }
    var showComments by remember { mutableStateOf(false) }
    var commentAutoFocus by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showTts by remember { mutableStateOf(false) }
    // Back is intercepted only while the menu is open, and then it just closes the menu.
    BackHandler(enabled = showMenu) { showMenu = false }

    val article = viewModel.articleData
    // The chapter text is cleaned again only when the article object itself changes.
    val cleaned = remember(article) { article?.let { cleanText(it.articleContent) } ?: "" }
    var containerW by remember { mutableIntStateOf(0) }
    var containerH by remember { mutableIntStateOf(0) }
    var pageW by remember { mutableIntStateOf(0) }
    var pageH by remember { mutableIntStateOf(0) }
    val pageMode = config.readingMode == ReadingMode.PAGE
    // In page mode, the page area reported by the page composables is used once it is non-zero;
    // before that, and in scroll mode, the whole container is used. Example: a 1080x2340 container
    // with a reported 1080x2200 page paginates at 1080x2200.
    val paginateW = if (pageMode && pageW > 0) pageW else containerW
    val paginateH = if (pageMode && pageH > 0) pageH else containerH

    // Comments and paragraph comments follow the chapter on screen
    LaunchedEffect(article?.articleId, article?.dpStats) {
        // A missing article maps to id 0, which is skipped so the comment and dp models are not
        // initialised for nothing.
        val id = article?.articleId?.toInt() ?: 0
        if (id > 0) {
            commentVm.initArticle(id)
            dpVm.initArticle(id, article?.dpStats)
        }
    }
    // A font change is reported to the usage tracker
    LaunchedEffect(config.fontId) { viewModel.onFontChanged(config.fontId) }

    // Paginate (and set the view model's cleaned text) once the text and the container are known,
    // from the reading offset: the restored one at first, then the page shown, so a layout change
    // keeps the page
    LaunchedEffect(cleaned, paginateW, paginateH, config.fontSize, config.lineHeightMultiplier, config.horizontalPadding, config.letterSpacing, config.paragraphSpacing, config.fontId) {
        // Nothing is paginated while the text is empty or the size is still 0, before the first
        // measurement.
        if (cleaned.isNotEmpty() && paginateW > 0 && paginateH > 0) {
            viewModel.initPagination(cleaned, textMeasurer, paginateW, paginateH, viewModel.currentCharOffset, preferRestoredPosition = false)
        }
    }

    // The book id comes from the loaded book info when it is positive, and falls back to the
    // route's bookId otherwise.
    val currentBookId = { viewModel.bookInfo?.bookId?.takeIf { it > 0 } ?: bookId }
    // Moving to a chapter needs both the availability flag and a positive id; otherwise a toast
    // reports the boundary.
    val onPrevChapter = {
        if (viewModel.hasPrevChapter && viewModel.prevArticleId > 0) viewModel.navigateToChapter(currentBookId(), viewModel.prevArticleId)
        else Toast.makeText(context, "已经是第一章了", Toast.LENGTH_SHORT).show()
    }
    val onNextChapter = {
        if (viewModel.hasNextChapter && viewModel.nextArticleId > 0) viewModel.navigateToChapter(currentBookId(), viewModel.nextArticleId)
        else Toast.makeText(context, "已经是最后一章了", Toast.LENGTH_SHORT).show()
    }
    // TTS auto-next opens chapters through the same navigateToChapter path as the chapter buttons.
    ReaderTtsAutoNext(viewModel, article?.articleId, { nextId -> viewModel.navigateToChapter(currentBookId(), nextId) }) {
        buildReaderTtsArticleForTts(viewModel, currentBookId())
    }
    // A book's chapter goes into a chat (the novel share flow); a local text file to the system share.
    var novelShareDraft by remember { mutableStateOf<MessagesNovelShareDraft?>(null) }
    // A draft closes the menu and opens the chat share flow. A null result, meaning the local text
    // was shared through the system, leaves the menu as it is. The trailing Unit makes the lambda
    // a () -> Unit.
    val onShare = {
        shareReaderChapter(context, currentBookId(), viewModel.bookTitle, viewModel.bookInfo?.bookCover.orEmpty(), viewModel.bookInfo?.authorName.orEmpty(), article)
            ?.let { showMenu = false; novelShareDraft = it }
        Unit
    }

    // Boundary hints (first / last page)
    LaunchedEffect(viewModel) {
        // A true emission means the first page was reached, and false means the last.
        viewModel.boundaryHint.collect { isFirst ->
            Toast.makeText(context, if (isFirst) "已经是第一页了" else "已经是最后一页了", Toast.LENGTH_SHORT).show()
        }
    }

    // The container size feeds pagination whenever no page area has been reported.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(config.opaqueBackgroundColor)
            .onSizeChanged { containerW = it.width; containerH = it.height }
    ) {
        when {
            // The load or error state is shown when there is no article, and also when a chapter
            // switch failed while the old article is still held. The spinner shows only while
            // loading with no article.
            article == null || (viewModel.isNavigatingChapter && viewModel.errorMsg != null) ->
                ReaderLoadState(viewModel.isLoading && article == null, viewModel.errorMsg, config, onBack)
            // The clock text is read at composition time, and the battery level is passed as a
            // fixed 100.
            pageMode && config.pageAnimType == PageAnimType.SIMULATION -> SimulationPageReader(
                viewModel = viewModel, dpVm = dpVm, commentVm = commentVm,
                onPrevChapter = onPrevChapter, onOpenChapterList = { showChapterList = true }, onNextChapter = onNextChapter,
                onWriteComment = { commentAutoFocus = true; showComments = true },
                onViewAllComments = { commentAutoFocus = false; showComments = true },
                onCenterTap = { showMenu = !showMenu },
                onDismissReaderMenu = { showMenu = false },
                chapterTitle = article.articleTitle,
                currentTime = currentTime(),
                batteryLevel = 100,
                topPadding = 24.dp,
                bottomPadding = 0.dp,
                onContentSizeChanged = { w, h -> pageW = w; pageH = h }
            )
            // The cover or no-animation page mode reports its page area, just like the simulation
            // reader.
            pageMode -> PagerModeContent(
                viewModel, dpVm, commentVm, autoRead,
                onCenterTap = { showMenu = !showMenu },
                onPrevChapter = onPrevChapter,
                onNextChapter = onNextChapter,
                onOpenChapterList = { showChapterList = true },
                onWriteComment = { commentAutoFocus = true; showComments = true },
                onViewAllComments = { commentAutoFocus = false; showComments = true },
                onContentSizeChanged = { w, h -> pageW = w; pageH = h }
            )
            else -> ScrollModeContent(
                viewModel, dpVm, commentVm, cleaned, autoRead,
                onCenterTap = { showMenu = !showMenu },
                onPrevChapter = onPrevChapter,
                onNextChapter = onNextChapter,
                onOpenChapterList = { showChapterList = true },
                onWriteComment = { commentAutoFocus = true; showComments = true },
                onViewAllComments = { commentAutoFocus = false; showComments = true }
            )
        }

        // The floating auto-read controls are composed in every mode, and their stop action ends
        // auto-read.
        AutoReadFloatingControls(autoRead, config.textColor, config.theme == ReaderTheme.NIGHT, 0.dp) { autoRead.stop() }

        if (showMenu && article != null) {
            // The navigator is read only while the menu is shown, which is where feedback needs
            // it.
            val nav = com.example.hutaoappv1.LocalAppNavigator.current
            ReaderMenuOverlay(
                viewModel = viewModel,
                onBack = onBack,
                onDismiss = { showMenu = false },
                onShare = onShare,
                onListen = { showMenu = false; showTts = true },
                onComment = { showMenu = false; commentAutoFocus = false; showComments = true },
                onFeedback = { openReaderFeedback(nav, currentBookId(), viewModel.bookTitle, article, viewModel.readingProgress) },
                onAutoRead = { showMenu = false; autoRead.start() },
                onOpenSettings = { showMenu = false; showSettings = true },
                onOpenChapterList = { showMenu = false; showChapterList = true },
                onPrevChapter = onPrevChapter,
                onNextChapter = onNextChapter
            )
        }
        // The list falls back to the route's articleId until a chapter is loaded.
        if (showChapterList) {
            ChapterListSheet(
                viewModel = viewModel,
                currentArticleId = article?.articleId?.toInt() ?: articleId,
                onDismiss = { showChapterList = false },
                // skipToChapter has already opened the chapter
                onSelectChapter = { _, _ -> showMenu = false }
            )
        }
        if (showSettings) {
            // Settings are saved to the store each time the sheet is dismissed.
            ReaderSettingsSheet(viewModel = viewModel, onDismiss = { showSettings = false; ReaderConfigStore.save(config) })
        }
        // Listen from the paragraph of the current page
        val ttsArticle = if (showTts) buildReaderTtsArticleForTts(viewModel, currentBookId()) else null
        // The panel shows only when building the TTS article succeeds. For a text with no positive
        // article id it returns null, so nothing appears even though showTts stays true.
        if (ttsArticle != null) {
            // The current character offset is clamped to the text length before it is turned into
            // the paragraph index where listening starts.
            ReaderTtsPanel(ttsArticle, computeGlobalDpIdxOffset(viewModel.cleanedText, viewModel.currentCharOffset.coerceAtMost(viewModel.cleanedText.length)), onDismiss = { showTts = false })
        }
    }

    // The sheets below take their colors from the reader config so they match the reading theme.
    val sheetText = config.textColor
    val sheetDim = sheetText.copy(alpha = 0.5f)
    // The comment sheet is composed only while it is open, whereas the reply sheet, the dp sheet
    // and the share flow are composed on every pass.
    if (showComments) {
        ReaderCommentSheet(commentVm, config, autoFocusInput = commentAutoFocus, onDismiss = { showComments = false })
    }
    CommentReplySheet(commentVm, sheetText, sheetDim, config.opaqueBackgroundColor)
    DpSheet(dpVm, sheetText, sheetDim, config.opaqueBackgroundColor)
    // The share flow is visible exactly while a draft is held, and dismissing it clears the draft.
    MessagesNovelShareFlow(visible = novelShareDraft != null, draft = novelShareDraft, onDismiss = { novelShareDraft = null })
}

/**
 * Renders the whole chapter as one lazy list: the title item at index 0, one item per paragraph at
 * 1..size, then a chapter-end item and a spacer. Restore, progress, slider seeks, page steps and
 * auto-read scrolling are all driven through the list state.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ScrollModeContent(
    viewModel: ReaderViewModel,
    dpVm: DpViewModel,
    commentVm: CommentViewModel,
    cleaned: String,
    autoRead: AutoReadController,
    onCenterTap: () -> Unit,
    onPrevChapter: () -> Unit,
    onNextChapter: () -> Unit,
    onOpenChapterList: () -> Unit,
    onWriteComment: () -> Unit,
    onViewAllComments: () -> Unit
) {
    val config = viewModel.config
    val context = LocalContext.current
    val density = LocalDensity.current
    // Because the title occupies item 0, the list item for paragraph i is i + headerOffset.
    val paragraphs = remember(cleaned) { cleaned.split("\n") }
    val headerOffset = 1
    // A restored index of -1 means there is no local position; it is clamped to 0 here and handled
    // by the server-progress effect below.
    val scrollState = rememberLazyListState(
        initialFirstVisibleItemIndex = viewModel.restoredScrollIndex.coerceAtLeast(0),
        initialFirstVisibleItemScrollOffset = viewModel.restoredScrollPixelOffset
    )
    // These mutable holders keep ScrollProgressCollector's last value and time across emissions
    // without causing recomposition.
    val lastValue = remember { Ref.FloatRef() }
    val lastMs = remember { Ref.LongRef() }
    // The score is held as shared state so the rating item and the view model's score stay in
    // step.
    val ratingScore = remember { mutableStateOf(viewModel.userScore ?: 0f) }
    LaunchedEffect(viewModel.userScore) { ratingScore.value = viewModel.userScore ?: 0f }
    // -1 means no paragraph is selected, and a new chapter text resets the selection.
    var selectedParagraph by remember(cleaned) { mutableIntStateOf(-1) }

    // Progress from the first visible paragraph; the last paragraph on screen means 100%
    LaunchedEffect(scrollState, paragraphs) {
        snapshotFlow {
            val info = scrollState.layoutInfo
            // Items beyond the paragraph count, such as the end item, are excluded when finding
            // the last visible paragraph.
            val lastText = info.visibleItemsInfo.lastOrNull { it.index <= paragraphs.size }?.index
            // Because && binds tighter than ||, the chapter counts as ended either when the last
            // paragraph is visible and the list cannot scroll further, or as soon as any item
            // after the paragraphs is on screen.
            val atEnd = lastText == paragraphs.size && !scrollState.canScrollForward || info.visibleItemsInfo.any { it.index > paragraphs.size }
            val idx = (scrollState.firstVisibleItemIndex - headerOffset).coerceAtLeast(0)
            // Example: with 200 paragraphs and first visible item 51, idx is 50 and progress is
            // 25%. coerceAtLeast(1) guards against an empty paragraph list.
            val progress = if (atEnd) 100f else idx * 100f / paragraphs.size.coerceAtLeast(1)
            // The list index and pixel offset travel with the progress so the collector can store
            // an exact position, and distinctUntilChanged passes on only real changes.
            Triple(scrollState.firstVisibleItemIndex, scrollState.firstVisibleItemScrollOffset, progress)
        }.distinctUntilChanged().collect(ScrollProgressCollector(viewModel, autoRead, lastValue, lastMs))
    }
    // Seeks from the progress slider (a pending one first, then new ones)
    LaunchedEffect(scrollState, paragraphs) {
        // A seek requested before this list existed is applied first, and only then are new seeks
        // collected.
        viewModel.pendingScrollSeekPercent?.let { ScrollSeekCollector(paragraphs.size, headerOffset, scrollState, viewModel).emit(it) }
        viewModel.scrollSeekRequest.collect(ScrollSeekCollector(paragraphs.size, headerOffset, scrollState, viewModel))
    }
    // Page-wise scroll requests (volume keys, auto-read)
    LaunchedEffect(scrollState) {
        viewModel.scrollNavRequest.collect(ScrollByPageCollector(scrollState))
    }
    // A server progress without a local position: seek to it once
    LaunchedEffect(paragraphs) {
        // This runs only when there is no local position but the server reported some progress.
        if (viewModel.restoredScrollIndex < 0 && viewModel.restoredProgress > 0f) {
            ScrollSeekCollector(paragraphs.size, headerOffset, scrollState, viewModel).emit(viewModel.restoredProgress)
        }
    }
    // Auto-read: scroll on each frame by the controller's speed; stops at the end of the chapter
    LaunchedEffect(autoRead.isActive, scrollState) {
        if (!autoRead.isActive) return@LaunchedEffect
        autoRead.resetFrameClock()
        while (autoRead.isActive) {
            // A frame with no usable delta is skipped.
            val dt = withFrameNanos { autoRead.consumeFrameDeltaSeconds(it) } ?: continue
            if (!scrollState.canScrollForward) {
                autoRead.stop()
            } else {
                // The speed is scaled to dp per second: at speed 3 and density 3, the list moves
                // 30 dp, or 90 px, each second.
                scrollState.scrollBy(dt * autoRead.speed * 10f * density.density)
            }
        }
    }

    LazyColumn(
        state = scrollState,
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = config.horizontalPaddingDp)
    ) {
        item {
            Text(
                text = viewModel.articleData?.articleTitle ?: "",
                modifier = Modifier.fillMaxWidth().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onCenterTap)
                    .padding(top = 48.dp, bottom = 16.dp),
                color = config.textColor,
                fontSize = (config.fontSize + 6).sp,
                fontWeight = FontWeight.Bold,
                fontFamily = config.fontFamily
            )
        }
        // dp counts are looked up by the paragraph's index in the chapter.
        itemsIndexed(paragraphs) { idx, para ->
            val dpCount = viewModel.dpStatsMap[idx] ?: 0
            Column(Modifier.fillMaxWidth()) {
                // A tap first clears an open selection and toggles the menu only when nothing is
                // selected; a long press selects the paragraph.
                Text(
                    text = buildAnnotatedString {
                        // The indent is built from ideographic spaces (U+3000),
                        // firstLineIndentCount of them.
                        append(if (config.firstLineIndentEnabled) "\u3000".repeat(config.firstLineIndentCount) + para else para)
                        if (config.showDpIcon && dpCount > 0) {
                            // The badge is dimmed and drawn at 60% of the font size, and it
                            // appears only for paragraphs that have comments.
                            withStyle(SpanStyle(color = config.textColor.copy(alpha = 0.45f), fontSize = (config.fontSize * 0.6f).sp)) { append(" 💬$dpCount") }
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                        .combinedClickable(
                            interactionSource = remember { MutableInteractionSource() }, indication = null,
                            onClick = { if (selectedParagraph >= 0) selectedParagraph = -1 else onCenterTap() },
                            onLongClick = { selectedParagraph = idx }
                        )
                        .background(if (selectedParagraph == idx) Color(0xFF4A90D9).copy(alpha = 0.2f) else Color.Transparent)
                        .padding(bottom = config.paragraphSpacingDp),
                    style = buildReaderTextStyle(config).copy(color = config.articleTextColor)
                )
                // Each action in this row clears the selection once it is done.
                if (selectedParagraph == idx) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton(onClick = {
                            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("text", para))
                            Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
                            selectedParagraph = -1
                        }) { Text("复制", color = config.textColor) }
                        TextButton(onClick = { shareReaderSelection(context, para); selectedParagraph = -1 }) { Text("分享", color = config.textColor) }
                        // In scroll mode the whole chapter is one list, so idx is already the
                        // chapter-wide paragraph index the dp sheet expects.
                        TextButton(onClick = { dpVm.openDpSheet(idx); selectedParagraph = -1 }) { Text(if (dpCount > 0) "段评($dpCount)" else "段评", color = config.textColor) }
                    }
                }
            }
        }
        // The rating end page appears only for a chapter with a positive id; otherwise a plain
        // previous/next row stands in for it.
        if (config.showChapterEndPage && viewModel.articleData?.articleId?.let { it > 0 } == true) {
            item {
                RatingPageContent(
                    viewModel = viewModel, config = config, commentVm = commentVm, bitmap = null,
                    onPrevChapter = onPrevChapter, onOpenChapterList = onOpenChapterList, onNextChapter = onNextChapter,
                    onWriteComment = onWriteComment, onViewAllComments = onViewAllComments,
                    sharedUserScore = ratingScore,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        } else {
            item {
                Row(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    if (viewModel.hasPrevChapter) TextButton(onClick = onPrevChapter) { Text("上一章", color = config.textColor) }
                    if (viewModel.hasNextChapter) TextButton(onClick = onNextChapter) { Text("下一章", color = config.textColor) }
                }
            }
        }
        // A spacer item ends the list after the end content.
        item(content = ReadingScreenComposables.bottomSpacer)
    }
}

/**
 * The time is formatted when a page composes and does not tick by itself.
 */
private fun currentTime(): String = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date())

/** Page mode with the cover / no animation: a pager over the view model's pages, the chapter-end page after the last. */
@Composable
private fun PagerModeContent(
    viewModel: ReaderViewModel,
    dpVm: DpViewModel,
    commentVm: CommentViewModel,
    autoRead: AutoReadController,
    onCenterTap: () -> Unit,
    onPrevChapter: () -> Unit,
    onNextChapter: () -> Unit,
    onOpenChapterList: () -> Unit,
    onWriteComment: () -> Unit,
    onViewAllComments: () -> Unit,
    onContentSizeChanged: (Int, Int) -> Unit
) {
    // Pages come from the view model's pagination, and settling, seeks and auto-read keep the
    // pager and the view model's page in step.
    val config = viewModel.config
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // The pager allows Int.MAX_VALUE pages; slots past the content render either the end page or
    // an empty box.
    val pagerState = rememberPagerState(initialPage = viewModel.currentPage) { Int.MAX_VALUE }
    val ratingPageIndex = remember { mutableIntStateOf(-1) }
    val nextPromptAt = remember { mutableStateOf(0L) }
    val ratingScore = remember { mutableStateOf(viewModel.userScore ?: 0f) }
    LaunchedEffect(viewModel.userScore) { ratingScore.value = viewModel.userScore ?: 0f }
    // The handler is rebuilt only with a new pager state and receives the rating-page index and
    // next-prompt time holders.
    val handler = remember(pagerState) {
        PageSettleHandler(autoRead, viewModel, pagerState, config, ratingPageIndex, haptic, onNextChapter, context, nextPromptAt)
    }
    // Each settled page is passed to the handler, which is where the view model learns the page
    // the user has turned to.
    LaunchedEffect(pagerState) { snapshotFlow { pagerState.settledPage }.collect { handler.onPageSettled(it) } }
    // A new pagination (chapter change, seek) moves the pager to the view model's page
    LaunchedEffect(viewModel.currentPage, viewModel.pageContentVersion) {
        // Keying on pageContentVersion reruns this after a re-pagination even if the page number
        // is unchanged, but the pager scrolls only when it is on a different page.
        if (pagerState.settledPage != viewModel.currentPage) pagerState.scrollToPage(viewModel.currentPage)
    }
    LaunchedEffect(pagerState) { viewModel.pageNavRequest.collect(SlidingPageScrollCollector(pagerState, config)) }
    // Auto-read in page mode: the scan line runs down the page, then the page turns
    LaunchedEffect(autoRead.isActive) {
        if (!autoRead.isActive) return@LaunchedEffect
        autoRead.resetFrameClock()
        while (autoRead.isActive) {
            val dt = withFrameNanos { autoRead.consumeFrameDeltaSeconds(it) } ?: continue
            // The scan line advances by speed/60 of a page per second: at speed 3 it covers a page
            // in 20 s.
            val next = autoRead.scanProgress + dt * autoRead.speed / 60f
            if (next >= 1f) {
                autoRead.resetScanProgress()
                // When the next slot has no text, whether it is the end page or beyond, auto-read
                // stops instead of turning the page.
                if (viewModel.getPageContent(pagerState.currentPage + 1)?.text.isNullOrEmpty()) autoRead.stop()
                else pagerState.animateScrollToPage(pagerState.currentPage + 1)
            } else autoRead.updateScanProgress(next)
        }
    }
    Box(Modifier.fillMaxSize()) {
        // A tap anywhere on the pager toggles the menu.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { onCenterTap() } }) { page ->
            @Suppress("UNUSED_VARIABLE") val version = viewModel.pageContentVersion
            val info = viewModel.getPageContent(page)
            val prev = viewModel.getPageContent(page - 1)
            when {
                info != null && info.text.isNotEmpty() -> FullPageContent(
                    info = info, model = viewModel, dpVm = dpVm, config = config,
                    chapterTitle = viewModel.articleData?.articleTitle ?: "",
                    currentTime = currentTime(), batteryLevel = 100,
                    readingProgress = viewModel.readingProgress,
                    topPadding = 24.dp, bottomPadding = 0.dp,
                    onContentSizeChanged = onContentSizeChanged,
                    articleTitle = viewModel.articleData?.articleTitle ?: "",
                    rating = viewModel.articleData?.articleRating,
                    onDpClick = { dpVm.openDpSheet(it) }
                )
                // The end page fills the slot right after the last text page, which is the page
                // whose end offset reaches the end of the cleaned text.
                config.showChapterEndPage && prev != null && prev.text.isNotEmpty() && prev.endOffset >= viewModel.cleanedText.length -> RatingPageContent(
                    viewModel = viewModel, config = config, commentVm = commentVm, bitmap = null,
                    onPrevChapter = onPrevChapter, onOpenChapterList = onOpenChapterList, onNextChapter = onNextChapter,
                    onWriteComment = onWriteComment, onViewAllComments = onViewAllComments, sharedUserScore = ratingScore
                )
                else -> Box(Modifier.fillMaxSize())
            }
        }
        // The scan overlay is drawn above the pager.
        AutoReadScanOverlay(autoRead, config.theme == ReaderTheme.NIGHT, Modifier.fillMaxSize())
    }
}

/*
 * Renders a chapter as a page-curl reader. PageCurl owns a fixed range of 100,000 slots, and each
 * slot index is converted to the reader's pager index to fetch a page from ReaderViewModel. A
 * snapshot flow on the curl position checks every landing: text pages are reported to the view
 * model, an optional end-of-chapter rating page is allowed, and empty slots bounce back while
 * starting a two-step next-chapter confirmation or a boundary hint. Effects keep the curl in step
 * with the view model's current page, with navigation requests and with TTS auto-follow. Taps,
 * selection, copy and listen actions use the current page's text layout, which FullPageContent
 * reports back.
 */
package com.example.hutaoappv1.ui.reader_v2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.data.model.ArticleRating
import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.data.model.ReaderTheme
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.tts.ReaderTtsController
import com.example.hutaoappv1.ui.reader.checkDpHit
import com.example.hutaoappv1.ui.reader_v3.comment.CommentViewModel
import com.example.hutaoappv1.ui.reader_v3.paragraphIndexInPageAnnot
import com.example.hutaoappv1.ui.reader_v3.dp.DpViewModel
import eu.belrabex.pagecurl.config.PageCurlConfig
import eu.belrabex.pagecurl.config.rememberPageCurlConfig
import eu.belrabex.pagecurl.page.PageCurl
import eu.belrabex.pagecurl.page.rememberPageCurlState
import kotlinx.coroutines.flow.collectLatest

/**
 * A second forward attempt within this many milliseconds of the first (2.5 s) opens the next
 * chapter; a later attempt only restarts the wait.
 */
private const val NEXT_CHAPTER_CONFIRM_WINDOW_MS = 2_500L
/**
 * Size of the slot range handed to PageCurl; the reader starts in the middle slot, so it can move
 * about 50,000 pages in either direction.
 */
private const val LIB_PAGE_COUNT = 100_000
private const val LIB_HALF = LIB_PAGE_COUNT / 2
/**
 * Only the alpha depends on the theme: 0.24 under NIGHT and 0.16 for every other theme, over a
 * fixed base color.
 */
private fun simulationTtsTextHighlightColor(config: ReaderConfig): Color =
    Color(0xFFE74C3C).copy(alpha = if (config.theme == ReaderTheme.NIGHT) 0.24f else 0.16f)

// PageCurl 索引（以 LIB_HALF 为中心）与阅读器分页索引（以 Int.MAX_VALUE / 2 为中心）之间的换算
internal fun libToPager(libIndex: Int): Int = libIndex - (LIB_HALF - Int.MAX_VALUE / 2)

/**
 * Exact inverse of libToPager: the starting slot LIB_HALF (50,000) maps to pager index
 * Int.MAX_VALUE / 2 (1,073,741,823), and slot 50,003 maps to 1,073,741,826, so one curl step
 * always equals one pager step.
 */
internal fun pagerToLib(pagerIndex: Int): Int = pagerIndex - (Int.MAX_VALUE / 2 - LIB_HALF)

@Composable
fun SimulationPageReader(
    viewModel: ReaderViewModel,
    dpVm: DpViewModel,
    commentVm: CommentViewModel,
    onPrevChapter: () -> Unit,
    onOpenChapterList: () -> Unit,
    onNextChapter: () -> Unit,
    onWriteComment: () -> Unit,
    onViewAllComments: () -> Unit,
    onCenterTap: () -> Unit,
    chapterTitle: String,
    currentTime: String,
    batteryLevel: Int,
    topPadding: Dp,
    navBarPadding: Dp,
    onContentSizeChanged: (Int, Int) -> Unit,
    bgBitmap: ImageBitmap? = null,
) {
    val config = viewModel.config
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current

    // Curl state starts at the middle slot; the currentPage effect below snaps it to the view
    // model's page.
    val state = rememberPageCurlState(LIB_HALF)
    // Elapsed-realtime stamp of the last unconfirmed next-chapter attempt; 0 means no attempt yet.
    var lastNextChapterAttemptAt by remember { mutableStateOf(0L) }

    // Layout and annotated text of the page on screen, written by that page's onLayout callback
    // and read by the tap handler for dp marker hit tests.
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    var annotatedText by remember { mutableStateOf<AnnotatedString?>(null) }
    // Window positions of the text origin and of the PageCurl; their difference converts
    // curl-local tap offsets into text-layout coordinates.
    var tapOriginInWindow by remember { mutableStateOf(Offset.Zero) }
    var pageInWindow by remember { mutableStateOf(Offset.Zero) }

    val bgColor = config.opaqueBackgroundColor
    val dragInteraction = PageCurlConfig.GestureDragInteraction(
        pointerBehavior = PageCurlConfig.DragInteraction.PointerBehavior.Default,
    )
    // Custom tap handler for PageCurl; the Boolean it returns reports whether the tap was
    // consumed, either by a dp marker or by the center zone.
    val onTap: (Density, IntSize, Offset) -> Boolean = { _, size, offset ->
        var handled = false
        val ann = annotatedText
        val tl = textLayoutResult
        if (ann != null && tl != null) {
            // Shifts the tap into the text layout's space; for example, a tap at (100, 300) with
            // the curl at window (0, 80) and the text origin at (24, 140) is tested at (76, 240).
            val dpIdx = checkDpHit(
                Offset(
                    x = offset.x + pageInWindow.x - tapOriginInWindow.x,
                    y = offset.y + pageInWindow.y - tapOriginInWindow.y,
                ),
                tl,
                ann,
            )
            if (dpIdx != null) {
                dpVm.openDpSheet(dpIdx)
                handled = true
            }
        }
        if (!handled) {
            val w = size.width
            val h = size.height
            // Center zone is the middle half horizontally and the middle 60% vertically; on a
            // 1080×2000 page a tap at (600, 900) counts, while one at (200, 900) does not.
            if (offset.x > w * 0.25f && offset.x < w * 0.75f &&
                offset.y > h * 0.20f && offset.y < h * 0.80f
            ) {
                onCenterTap()
                handled = true
            }
        }
        handled
    }
    // The back of a curling page uses the reader background with its content faded to 15%, and a
    // black shadow at 25% alpha.
    val curlConfig = rememberPageCurlConfig(
        backPageColor = bgColor,
        backPageContentAlpha = 0.15f,
        shadowColor = Color.Black,
        shadowAlpha = 0.25f,
        keepFirstPage = true,
        dragInteraction = dragInteraction,
        onCustomTap = onTap,
    )
    // Reassigns the back-page color whenever the theme's opaque background changes, so the back
    // face of the curl keeps matching the page.
    LaunchedEffect(config.opaqueBackgroundColor) {
        curlConfig.backPageColor = config.opaqueBackgroundColor
    }

    // Slot index of the rating page once the position flow has landed on it, or -1 while it is
    // unknown.
    var ratingLibIndex by remember { mutableIntStateOf(-1) }
    // New pagination or a new chapter moves the rating page, so the recorded index is cleared.
    LaunchedEffect(viewModel.pageContentVersion, viewModel.cleanedText) {
        ratingLibIndex = -1
    }

    // Reports whether a pager index lies beyond the rating page. Once the rating slot is recorded,
    // it answers directly. Otherwise the page two before is checked: if that page ends at the
    // text's end, the index in between is the rating page. For example, with the last text page at
    // pager P, index P + 2 returns true.
    fun isAfterRatingPageIndex(pagerIndex: Int): Boolean {
        if (!config.showChapterEndPage) return false
        if (ratingLibIndex >= 0 && pagerToLib(pagerIndex) > ratingLibIndex) return true
        val previousPage = viewModel.getPageContent(pagerIndex - 2)
        return previousPage != null && previousPage.text.isNotEmpty() &&
            previousPage.endOffset >= viewModel.cleanedText.length
    }

    // Called when a forward move runs past the chapter. When a next chapter with a positive id
    // exists, the first call only stamps the time, gives light haptics and a toast. A second call
    // within the window gives a long-press haptic and calls onNextChapter. Without a next chapter
    // it shows the boundary hint with false.
    fun handleNextChapterPageAttempt() {
        if (viewModel.hasNextChapter && viewModel.nextArticleId > 0) {
            val currentTime = SystemClock.elapsedRealtime()
            // 在确认窗口内再次翻页才真正进入下一章
            if (currentTime - lastNextChapterAttemptAt <= NEXT_CHAPTER_CONFIRM_WINDOW_MS) {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onNextChapter()
                return
            }
            lastNextChapterAttemptAt = currentTime
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            Toast.makeText(context, "再次左滑翻页进入下一章", Toast.LENGTH_SHORT).show()
            return
        }
        viewModel.showBoundaryHint(false)
    }

    // Restarted when the state or the end-page setting changes, since both decide which slots are
    // valid. collectLatest drops the handling of a position as soon as a newer one arrives, and
    // every snapTo below emits a new position that passes through these same checks.
    LaunchedEffect(state, config.showChapterEndPage) {
        snapshotFlow { state.current }.collectLatest { libIndex ->
            // Before the chapter is paginated no slot has text, and a bounce would only meet
            // another empty slot
            if (viewModel.cleanedText.isEmpty()) return@collectLatest
            val pagerIndex = libToPager(libIndex)
            // 越过章末评分页：退回并尝试进入下一章
            if (isAfterRatingPageIndex(pagerIndex)) {
                // Snapping one slot back lands on the rating page, whose own emission then records
                // ratingLibIndex.
                state.snapTo(libIndex - 1)
                handleNextChapterPageAttempt()
                return@collectLatest
            }
            // A text page is accepted and becomes the view model's current page.
            val page = viewModel.getPageContent(pagerIndex)
            if (page != null && page.text.isNotEmpty()) {
                viewModel.onPageChanged(pagerIndex)
                return@collectLatest
            }
            // The empty slot right after the last text page is the rating page when that page is
            // enabled. It is recorded but not passed to onPageChanged, so this code leaves
            // currentPage on the last text page.
            val previousPage = viewModel.getPageContent(pagerIndex - 1)
            if (config.showChapterEndPage && previousPage != null &&
                previousPage.endOffset >= viewModel.cleanedText.length
            ) {
                ratingLibIndex = libIndex
                return@collectLatest
            }
            // 无内容的边界页：回弹
            if (pagerIndex > viewModel.currentPage) {
                state.snapTo(libIndex - 1)
                handleNextChapterPageAttempt()
            } else {
                state.snapTo(libIndex + 1)
                viewModel.showBoundaryHint(true)
            }
        }
    }

    // Follows page changes made elsewhere by snapping the curl to the matching slot. The equality
    // check skips positions the curl already shows, including those it reported itself through
    // onPageChanged.
    LaunchedEffect(viewModel.currentPage) {
        val targetCurl = pagerToLib(viewModel.currentPage)
        if (state.current != targetCurl) {
            state.snapTo(targetCurl)
        }
    }

    // Both values are read here so the effect restarts when the highlighted paragraph range or the
    // auto-follow version changes. Inside, the range is read again, and the jump to its first dp
    // index happens only if shouldAutoFollow allows it.
    val ttsHighlightRangeForPageTurn = ReaderTtsController.highlightedParagraphDPRange
    val ttsAutoFollowGenForPageTurn = ReaderTtsController.autoFollowResumeVersion
    LaunchedEffect(ttsHighlightRangeForPageTurn, ttsAutoFollowGenForPageTurn) {
        val dpRange = ReaderTtsController.highlightedParagraphDPRange ?: return@LaunchedEffect
        if (!ReaderTtsController.shouldAutoFollow()) return@LaunchedEffect
        viewModel.jumpToParagraphDPIndex(dpRange.first)
    }
    // Navigation requests arrive as pager indices and are converted to slots; the new position
    // then passes through the validation flow above.
    LaunchedEffect(state) {
        viewModel.pageNavRequest.collect { pagerPage ->
            state.snapTo(pagerToLib(pagerPage))
        }
    }

    // Selection state is shared by every rendered page; dismissSimSel clears the visibility flag
    // and the range together.
    var selectionVisible by remember { mutableStateOf(false) }
    var selectionRange by remember { mutableStateOf<SelectionRange?>(null) }

    fun dismissSimSel() {
        selectionVisible = false
        selectionRange = null
    }

    val pageContext = LocalContext.current
    // Each slot renders one of three things: a text page, the rating page when the previous page
    // ends at the text's end, or an empty box that the position flow bounces away from.
    PageCurl(
        count = LIB_PAGE_COUNT,
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { pageInWindow = it.positionInWindow() },
        state = state,
        config = curlConfig,
        content = { libIndex ->
            // 读取版本号，分页内容更新时触发重组
            viewModel.pageContentVersion
            val pagerIndex = libToPager(libIndex)
            val page = viewModel.getPageContent(pagerIndex)
            val isCurrentPage = pagerIndex == viewModel.currentPage
            val previousPage = viewModel.getPageContent(pagerIndex - 1)
            val isRatingPage = config.showChapterEndPage && previousPage != null &&
                previousPage.endOffset >= viewModel.cleanedText.length
            if (page != null && page.text.isNotEmpty()) {
                // Only the current page receives onLayout and onTextOrigin, so neighbours drawn
                // during a curl never overwrite the layout used for tap hit tests.
                FullPageContent(
                    page = page,
                    viewModel = viewModel,
                    dpVm = dpVm,
                    config = config,
                    chapterTitle = chapterTitle,
                    currentTime = currentTime,
                    batteryLevel = batteryLevel,
                    readingProgress = viewModel.readingProgress,
                    topPadding = topPadding,
                    navBarPadding = navBarPadding,
                    onContentSizeChanged = onContentSizeChanged,
                    articleTitle = viewModel.articleData?.articleTitle ?: "",
                    articleRating = viewModel.articleData?.articleRating,
                    bgBitmap = bgBitmap,
                    isSelecting = selectionVisible,
                    selectionRange = selectionRange,
                    onLayout = if (isCurrentPage) {
                        { layout, annotated ->
                            textLayoutResult = layout
                            annotatedText = annotated
                        }
                    } else {
                        null
                    },
                    onTextOrigin = if (isCurrentPage) {
                        { origin -> tapOriginInWindow = origin }
                    } else {
                        null
                    },
                    onSelectionChange = { range -> selectionRange = range },
                    onDismissSelection = { dismissSimSel() },
                    onCopy = { text ->
                        val clipboard = pageContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
                        Toast.makeText(pageContext, "已复制", Toast.LENGTH_SHORT).show()
                        dismissSimSel()
                    },
                    onDpClick = { dpIdx ->
                        dismissSimSel()
                        dpVm.openDpSheet(dpIdx)
                    },
                    onShare = {
                        Toast.makeText(pageContext, "分享功能开发中", Toast.LENGTH_SHORT).show()
                        dismissSimSel()
                    },
                    onListen = listen@{
                        // Listening needs an active selection, a buildable TTS article (the book
                        // id falls back to 0) and a logged-in user; each failure shows a toast and
                        // clears the selection.
                        val range = selectionRange ?: return@listen
                        val article = buildReaderTtsArticleForTts(viewModel, viewModel.bookInfo?.bookId ?: 0)
                        if (article == null) {
                            Toast.makeText(pageContext, "暂无法朗读", Toast.LENGTH_SHORT).show()
                            dismissSimSel()
                            return@listen
                        }
                        if (!UserSession.isLoggedIn) {
                            Toast.makeText(pageContext, "请先登录后再使用听书", Toast.LENGTH_SHORT).show()
                            dismissSimSel()
                            return@listen
                        }
                        // The annotated string is rebuilt with the same arguments as the rendered
                        // page, because selection offsets refer to that annotated text and must be
                        // mapped back to a paragraph.
                        val dpOffset = computeGlobalDpIdxOffset(
                            viewModel.cleanedText,
                            page.startOffset,
                            page.isContinuation,
                        )
                        val pageAnnotatedText = buildReaderAnnotatedString(
                            page.text,
                            config,
                            page.isContinuation,
                            page.isLastParagraphContinued,
                            viewModel.dpStatsMap,
                            dpOffset,
                        ).text
                        val paragraphs = page.text.split("\n")
                        val paragraphInPage = paragraphIndexInPageAnnot(pageAnnotatedText, range.start, paragraphs)
                        // The in-page paragraph index is shifted by dpOffset, so with an offset of
                        // 40 the third paragraph on the page (index 2) gives 42.
                        val globalParagraphIndex = dpOffset + paragraphInPage
                        val paragraph = paragraphs.getOrNull(paragraphInPage) ?: ""
                        // The start is clamped to the text, and the end to between the start and
                        // the text length; for example, a range 90..120 over 100 characters yields
                        // characters 90 to 100.
                        val selectedText = pageAnnotatedText.substring(
                            range.start.coerceIn(0, pageAnnotatedText.length),
                            range.end.coerceIn(range.start, pageAnnotatedText.length),
                        )
                        // Position of the selection inside its paragraph, where reading starts.
                        // The toast appears only when startReadFromSelection returns true, and the
                        // selection is cleared either way.
                        val matchStart = compactMatchStartInParagraph(paragraph, selectedText)
                        if (ReaderTtsController.startReadFromSelection(pageContext, article, globalParagraphIndex, matchStart)) {
                            Toast.makeText(pageContext, "从选中处开始朗读", Toast.LENGTH_SHORT).show()
                        }
                        dismissSimSel()
                    },
                    onSentenceSelect = sentence@{ charIndex ->
                        val sentencePage = viewModel.getPageContent(libToPager(libIndex)) ?: return@sentence
                        val dpOffset = computeGlobalDpIdxOffset(
                            viewModel.cleanedText,
                            sentencePage.startOffset,
                            sentencePage.isContinuation,
                        )
                        selectionRange = expandToSentence(
                            charIndex,
                            buildReaderAnnotatedString(
                                sentencePage.text,
                                config,
                                sentencePage.isContinuation,
                                sentencePage.isLastParagraphContinued,
                                viewModel.dpStatsMap,
                                dpOffset,
                            ).text,
                        )
                        selectionVisible = true
                    },
                )
            } else if (isRatingPage) {
                // The rating page receives the chapter navigation and comment callbacks.
                RatingPageContent(
                    viewModel,
                    config,
                    commentVm,
                    bgBitmap,
                    onPrevChapter,
                    onOpenChapterList,
                    onNextChapter,
                    onWriteComment,
                    onViewAllComments,
                )
            } else {
                Box(Modifier.fillMaxSize())
            }
        },
    )
}

/**
 * Draws one text page: the background or custom image, the optional chapter title, a text area
 * that reports its size and renders the page, and the optional footer with time, battery and
 * progress. Text is drawn only when the page has content.
 */
@Composable
private fun FullPageContent(
    page: PageInfo?,
    viewModel: ReaderViewModel,
    dpVm: DpViewModel,
    config: ReaderConfig,
    chapterTitle: String,
    currentTime: String,
    batteryLevel: Int,
    readingProgress: Float,
    topPadding: Dp,
    navBarPadding: Dp,
    onContentSizeChanged: (Int, Int) -> Unit,
    articleTitle: String = "",
    articleRating: ArticleRating? = null,
    bgBitmap: ImageBitmap? = null,
    isSelecting: Boolean = false,
    selectionRange: SelectionRange? = null,
    onSelectionChange: (SelectionRange) -> Unit = {},
    onDismissSelection: () -> Unit = {},
    onCopy: (String) -> Unit = {},
    onDpClick: (Int) -> Unit = {},
    onShare: () -> Unit = {},
    onListen: () -> Unit = {},
    onSentenceSelect: (Int) -> Unit = {},
    onLayout: ((TextLayoutResult, AnnotatedString) -> Unit)? = null,
    onTextOrigin: ((Offset) -> Unit)? = null,
) {
    Box(modifier = Modifier.fillMaxSize().background(config.opaqueBackgroundColor)) {
        if (config.useCustomBg && bgBitmap != null) {
            // Blur strength maps the setting's three names to 4, 12 and 24 dp. Any other value
            // means no blur, and then the blur modifier is left out entirely.
            val blurRadius = when (config.customBgBlur) {
                "low" -> 4.dp
                "mid" -> 12.dp
                "high" -> 24.dp
                else -> 0.dp
            }
            Image(
                bitmap = bgBitmap,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .then(if (blurRadius > 0.dp) Modifier.blur(blurRadius) else Modifier),
                contentScale = ContentScale.Crop,
            )
            // Overlay strength grows as image opacity falls: opacity 0.6 gives 0.4 × 0.85 = 0.34
            // alpha. The "white" color mode gets a black overlay, and every other mode a white
            // one.
            val overlayAlpha = 1f - config.customBgOpacity
            val overlayColor = when {
                config.customBgColorMode == "white" -> Color.Black.copy(alpha = overlayAlpha * 0.85f)
                else -> Color.White.copy(alpha = overlayAlpha * 0.85f)
            }
            Box(Modifier.fillMaxSize().background(overlayColor))
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = topPadding, bottom = navBarPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 顶部章节标题
            if (config.showReadingInfo) {
                Text(
                    text = chapterTitle,
                    modifier = Modifier.padding(
                        start = config.horizontalPaddingDp,
                        top = 6.dp,
                        end = config.horizontalPaddingDp,
                        bottom = 4.dp,
                    ),
                    color = config.textColor.copy(alpha = 0.35f),
                    fontSize = 12.sp,
                    fontFamily = config.fontFamily,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // Takes all the height left between the title and the footer, and reports its pixel
            // size through onContentSizeChanged on every change.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onSizeChanged { size ->
                        onContentSizeChanged(size.width, size.height)
                    },
            ) {
                if (page != null && page.text.isNotEmpty()) {
                    // Global dp offset for this page, computed the same way as in the listen and
                    // sentence handlers, so rendered markers and selection mapping use the same
                    // indices.
                    val dpOffset = computeGlobalDpIdxOffset(
                        viewModel.cleanedText,
                        page.startOffset,
                        page.isContinuation,
                    )
                    // startOffset == 0 is passed as the first-page flag, alongside the article
                    // title and rating.
                    ReaderTextContent(
                        page.text,
                        config,
                        page.isContinuation,
                        page.isLastParagraphContinued,
                        page.startOffset == 0,
                        articleTitle,
                        articleRating,
                        viewModel.dpStatsMap,
                        dpOffset,
                        ReaderTtsController.highlightedParagraphDPRange,
                        simulationTtsTextHighlightColor(config),
                        isSelecting,
                        selectionRange,
                        onSelectionChange,
                        onSentenceSelect,
                        onDismissSelection,
                        onCopy,
                        onListen,
                        onDpClick,
                        onShare,
                        onLayout,
                        onTextOrigin,
                        viewModel.pageTextWidthPx,
                    )
                }
            }

            // 底部阅读信息仅在开启时显示
            if (config.showReadingInfo) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = config.horizontalPaddingDp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = currentTime,
                            color = config.textColor.copy(alpha = 0.4f),
                            fontSize = 11.sp,
                        )
                        Spacer(Modifier.width(6.dp))
                        Icon(
                            Icons.Default.BatteryFull,
                            null,
                            modifier = Modifier.size(14.dp),
                            tint = config.textColor.copy(alpha = 0.4f),
                        )
                        Text(
                            text = "$batteryLevel%",
                            color = config.textColor.copy(alpha = 0.4f),
                            fontSize = 11.sp,
                        )
                    }
                    // readingProgress is printed as a percentage with one decimal, so 42.36 shows
                    // as 42.4%; the value is treated as already being in the 0–100 range, and the
                    // default locale decides the decimal separator.
                    Text(
                        text = "%.1f%%".format(readingProgress),
                        color = config.textColor.copy(alpha = 0.4f),
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/*
 * Renders a chapter as a page-curl book. A PageCurl over a large virtual index range shows text
 * pages from ReaderViewModel and, when the chapter end page is enabled, a rating page after the
 * last content page. Curl indices and reader page indices are converted by libToPager and
 * pagerToLib. A snapshot flow reports page turns to the view model, while effects snap the curl to
 * the view model's page, to TTS-followed paragraphs and to navigation requests. Taps go first
 * through onCustomTap, which honours a short cooldown, clears a selection, opens a DP sheet or
 * toggles the menu; swiping past the rating page goes to handleNextChapterPageAttempt, which needs
 * two swipes to change chapter.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.data.model.ReaderTheme
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.tts.ReaderTtsController
import com.example.hutaoappv1.ui.reader_v3.comment.CommentViewModel
import com.example.hutaoappv1.ui.reader_v3.dp.DpViewModel
import com.example.hutaoappv1.ui.reader_v3.layout.CanvasReaderLayout
import eu.belrabex.pagecurl.config.PageCurlConfig
import eu.belrabex.pagecurl.config.rememberPageCurlConfig
import eu.belrabex.pagecurl.page.PageCurl
import eu.belrabex.pagecurl.page.rememberPageCurlState
import kotlinx.coroutines.flow.collectLatest

/**
 * The curl library gets a fixed, finite page count; starting in the middle (LIB_HALF = 50_000)
 * leaves 50_000 indices of room in each direction before the curl reaches either end.
 */
private const val LIB_PAGE_COUNT = 100_000
private const val LIB_HALF = LIB_PAGE_COUNT / 2

/**
 * Window, in elapsedRealtime milliseconds, within which a second swipe past the rating page opens
 * the next chapter.
 */
private const val NEXT_CHAPTER_CONFIRM_WINDOW_MS = 2_500L

/**
 * Highlight colour for text being read aloud: the fixed colour keeps its hue but its alpha is
 * replaced, 0.24 on the NIGHT theme and 0.16 on every other theme.
 */
private fun simulationTtsTextHighlightColor(config: ReaderConfig): Color =
    Color(0xFFE74C3C).copy(alpha = if (config.theme == ReaderTheme.NIGHT) 0.24f else 0.16f)

/**
 * All navigation and comment actions come in as callbacks; this composable only holds the curl
 * state, the tap and selection state, and the rating-page bookkeeping below.
 */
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
    onDismissReaderMenu: () -> Unit,
    chapterTitle: String,
    currentTime: String,
    batteryLevel: Int,
    topPadding: Dp,
    bottomPadding: Dp,
    onContentSizeChanged: (Int, Int) -> Unit,
    bitmap: ImageBitmap? = null
) {
    val config = viewModel.config

    val context = androidx.compose.ui.platform.LocalContext.current
    val haptic = LocalHapticFeedback.current
    // The curl starts at LIB_HALF, which libToPager maps to 50_000 - (50_000 - 1_073_741_823) =
    // 1_073_741_823, that is Int.MAX_VALUE / 2; the effect on viewModel.currentPage then snaps it
    // to the reader's real page.
    val state = rememberPageCurlState(LIB_HALF)
    // Time of the last first swipe past the rating page, 0 until one happens; only
    // handleNextChapterPageAttempt reads or writes it.
    val lastNextChapterAttemptAt = remember { mutableStateOf(0L) }
    // Layout and annotated text of the primary page, filled by its onLayoutReady callback so
    // onCustomTap can hit-test DP markers; both stay null until a primary page has laid out.
    val currentLayout = remember { mutableStateOf<CanvasReaderLayout?>(null) }
    val currentAnnotated = remember { mutableStateOf<AnnotatedString?>(null) }
    // Offset last reported by the primary page through onOffsetChanged, and the curl container's
    // window position; onCustomTap combines both with the tap offset.
    val lastPressOffset = remember { mutableStateOf(Offset.Zero) }
    val containerWindowPos = remember { mutableStateOf(Offset.Zero) }

    // elapsedRealtime deadline until which onCustomTap swallows a tap; set 700 ms ahead by
    // dismissSimSel and by sentence taps, and reset to 0 once a tap has been swallowed.
    val suppressDpUntil = remember { mutableLongStateOf(0L) }
    // Sentence selection shared by every text page: whether it is showing, and its range in the
    // annotated page text.
    val simSelActive = remember { mutableStateOf(false) }
    val simSelRange = remember { mutableStateOf<SelectionRange?>(null) }

    // Custom tap callback for DP detection, selection dismiss and center tap
    val dragInteraction = PageCurlConfig.GestureDragInteraction(
        PageCurlConfig.DragInteraction.PointerBehavior.Default
    )
    // Returning true from onCustomTap consumes the tap; returning false leaves it to the library's
    // default handling, which the checks below reach only for taps outside the centre zone that
    // hit no DP marker.
    val curlConfig = rememberPageCurlConfig(
        backPageColor = config.opaqueBackgroundColor,
        backPageContentAlpha = 0.15f,
        shadowColor = Color.Black,
        shadowAlpha = 0.25f,
        forceLegacyRenderer = true,
        dragInteraction = dragInteraction,
        onCustomTap = { size, offset ->
            if (SystemClock.elapsedRealtime() <= suppressDpUntil.longValue) {
                // Only the first tap inside the cooldown is swallowed; clearing the deadline lets
                // the next tap through normally.
                suppressDpUntil.longValue = 0L
                true
            } else if (simSelActive.value) {
                // dismissSimSel restarts the 700 ms cooldown, so a quick second tap after
                // dismissing is swallowed as well.
                dismissSimSel(onDismissReaderMenu, suppressDpUntil, simSelActive, simSelRange)
                true   // has selection → consume tap, dismiss only
            } else {
                val ann = currentAnnotated.value
                val lay = currentLayout.value
                if (ann != null && lay != null) {
                    // Converts the tap from curl-container coordinates to window coordinates, then
                    // makes it relative to the primary page's last reported offset before
                    // checkDpHit tests it against the stored layout and text.
                    val delta = Offset(
                        offset.x + containerWindowPos.value.x - lastPressOffset.value.x,
                        offset.y + containerWindowPos.value.y - lastPressOffset.value.y
                    )
                    val hit = checkDpHit(delta, lay, ann)
                    // A DP hit opens its sheet and returns at once, so a tap on a marker in the
                    // centre zone never toggles the menu.
                    if (hit != null) {
                        dpVm.openDpSheet(hit)
                        return@rememberPageCurlConfig true
                    }
                }
                // The centre zone is the middle half of the width and the middle 60% of the
                // height; on a 1080 x 2000 page that is x in (270, 810) and y in (400, 1600),
                // bounds excluded.
                if (offset.x > size.width * 0.25f && offset.x < size.width * 0.75f
                    && offset.y > size.height * 0.2f && offset.y < size.height * 0.8f) {
                    onCenterTap()
                    true
                } else {
                    false  // edge tap → library default
                }
            }
        }
    )
    // Writes each later background colour into the remembered curl config so the back of a curling
    // page follows theme changes.
    LaunchedEffect(config.opaqueBackgroundColor) {
        curlConfig.backPageColor = config.opaqueBackgroundColor
    }

    // Rating page as an extra page after the last content page
    val libIdxOfLastContent = remember { mutableIntStateOf(-1) }
    // New pagination or a new chapter moves the rating page, so the recorded index is cleared.
    LaunchedEffect(viewModel.pageContentVersion, viewModel.cleanedText) {
        // -1 means no rating-page index is known; the collector below sets it when the current
        // page is the rating page, and until then isAfterRatingPageIndex falls back to looking two
        // pages back.
        libIdxOfLastContent.intValue = -1
    }

    // 当前页是否为评分页 (仅在启用章末页时)
    val isOnRatingIndex by remember(viewModel) {
        // Always false when the chapter end page is off; the same rating-page test is repeated in
        // the page-change collector below.
        derivedStateOf {
            if (!config.showChapterEndPage) false
            else {
                val pagerPg = libToPager(state.current)
                val curContent = viewModel.getPageContent(pagerPg)
                val prevContent = viewModel.getPageContent(pagerPg - 1)
                // 评分页判定: 当前页为空 + 前一页非空且真正到达章末.
                (curContent == null || curContent.text.isEmpty())
                        && prevContent != null && prevContent.text.isNotEmpty()
                        && prevContent.endOffset >= viewModel.cleanedText.length
            }
        }
    }

    // 拖曳中不渲染评分页
    val isDragging by remember(state) { derivedStateOf { state.progress != 0f } }
    val sharedUserScore = viewModel.userScore
    // One score holder is passed to every RatingPageContent, so a score being dragged on one copy
    // of the rating page also shows on the other; a null user score starts it at 0.
    val ratingSharedDragScore = remember { mutableStateOf(sharedUserScore ?: 0f) }
    // Resets the shared score whenever the view model's score changes, again mapping null to 0.
    LaunchedEffect(sharedUserScore) {
        ratingSharedDragScore.value = viewModel.userScore ?: 0f
    }

    LaunchedEffect(state, config.showChapterEndPage) {
        // collectLatest drops the handling of a page if the curl moves again before that handling
        // finishes.
        snapshotFlow { state.current }.collectLatest { libCurrent ->
            val pager = libToPager(libCurrent)

            // Checked before anything else, so a page beyond the rating page is never recorded or
            // passed to onPageChanged.
            if (isAfterRatingPageIndex(config, viewModel, libIdxOfLastContent, pager)) {
                // Swiped past the rating page: go back to it and count this as a next-chapter attempt
                state.snapTo(libCurrent - 1)
                handleNextChapterPageAttempt(viewModel, haptic, onNextChapter, context, lastNextChapterAttemptAt)
                return@collectLatest
            }

            val curContent = viewModel.getPageContent(pager)
            val prevContent = viewModel.getPageContent(pager - 1)
            // The current page is the rating page, so its curl index is stored and any later index
            // is caught by the first check in isAfterRatingPageIndex.
            if (config.showChapterEndPage && (curContent == null || curContent.text.isEmpty())
                && prevContent != null && prevContent.text.isNotEmpty()
                && prevContent.endOffset >= viewModel.cleanedText.length) {
                libIdxOfLastContent.intValue = libCurrent
            }
            // Rating pages are reported too, as an ordinary page index.
            viewModel.onPageChanged(pager)
        }
    }

    // Keep the curl state in sync with the view model's current page
    LaunchedEffect(viewModel.currentPage) {
        // Snaps only when the indices differ; snapTo changes state.current, so the collector above
        // then reports the same page back through onPageChanged.
        val expectedLib = pagerToLib(viewModel.currentPage)
        if (state.current != expectedLib) {
            state.snapTo(expectedLib)
        }
    }

    // TTS: auto-follow highlighted paragraph on resume too
    val ttsHl = ReaderTtsController.highlightedParagraphDPRange
    val ttsResumeVer = ReaderTtsController.autoFollowResumeVersion
    // Re-runs on a new highlighted range or a new resume version, so resuming auto-follow jumps
    // even when the range itself has not changed.
    LaunchedEffect(ttsHl, ttsResumeVer) {
        // With no highlight, or with auto-follow off, the page is left alone; otherwise the jump
        // goes to the range's first DP index.
        val dpRange = ttsHl ?: return@LaunchedEffect
        if (!ReaderTtsController.shouldAutoFollow()) return@LaunchedEffect
        viewModel.jumpToParagraphDPIndex(dpRange.first)
    }

    // Page navigation requests from the view model
    LaunchedEffect(state) {
        // Each request is a relative page count added to the curl's current index; the collector
        // above then reports the resulting page.
        viewModel.pageNavRequest.collect { delta ->
            state.snapTo(state.current + delta)
        }
    }

    PageCurl(
        count = LIB_PAGE_COUNT,
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { containerWindowPos.value = it.positionInWindow() },
        state = state,
        config = curlConfig
    ) { libPage ->
        // Read so the page recomposes when page content changes
        @Suppress("UNUSED_VARIABLE") val _pcVer = viewModel.pageContentVersion

        val pagerPage = libToPager(libPage)
        val pageInfo = viewModel.getPageContent(pagerPage)
        // Only the primary page reports its layout and press offset, so onCustomTap hit-tests the
        // page the reader is on and not a neighbour drawn for the curl.
        val isPrimary = pagerPage == viewModel.currentPage

        // Show rating when previous page reached chapter end
        val prevContent = viewModel.getPageContent(pagerPage - 1)
        // Reached only for pages with no text, because the text branch is checked before it.
        val showRatingPage = config.showChapterEndPage && prevContent != null &&
            prevContent.endOffset >= viewModel.cleanedText.length

        // Order matters: the rating override at state.current - 1 wins over that page's own text,
        // and text wins over the plain showRatingPage test.
        when {
            // 当前位于评分页且未在拖曳: 前一页位置渲染评分页
            isOnRatingIndex && libPage == state.current - 1 && !isDragging -> {
                // Shares ratingSharedDragScore with the other RatingPageContent below.
                RatingPageContent(
                    viewModel = viewModel, config = config,
                    commentVm = commentVm, bitmap = bitmap,
                    onPrevChapter = onPrevChapter, onOpenChapterList = onOpenChapterList,
                    onNextChapter = onNextChapter, onWriteComment = onWriteComment,
                    onViewAllComments = onViewAllComments,
                    sharedUserScore = ratingSharedDragScore
                )
            }
            // 正文页: 仅 text 非空
            pageInfo != null && pageInfo.text.isNotEmpty() -> {
                FullPageContent(
                    info = pageInfo,
                    model = viewModel,
                    dpVm = dpVm,
                    config = config,
                    chapterTitle = chapterTitle,
                    currentTime = currentTime,
                    batteryLevel = batteryLevel,
                    readingProgress = viewModel.readingProgress,
                    topPadding = topPadding,
                    bottomPadding = bottomPadding,
                    onContentSizeChanged = onContentSizeChanged,
                    articleTitle = viewModel.articleData?.articleTitle ?: "",
                    rating = viewModel.articleData?.articleRating,
                    bitmap = bitmap,
                    simSelectionActive = simSelActive.value,
                    selectionRange = simSelRange.value,
                    onRangeChange = { simSel -> simSelRange.value = simSel },
                    onDismissSelection = { dismissSimSel(onDismissReaderMenu, suppressDpUntil, simSelActive, simSelRange) },
                    onCopy = { text ->
                        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                            .setPrimaryClip(ClipData.newPlainText("text", text))
                        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
                        dismissSimSel(onDismissReaderMenu, suppressDpUntil, simSelActive, simSelRange)
                    },
                    onDpClick = { dpIdx ->
                        dismissSimSel(onDismissReaderMenu, suppressDpUntil, simSelActive, simSelRange)
                        dpVm.openDpSheet(dpIdx)
                    },
                    onShare = { text ->
                        shareReaderSelection(context, text)
                        dismissSimSel(onDismissReaderMenu, suppressDpUntil, simSelActive, simSelRange)
                    },
                    onReadAloud = {
                        simSelRange.value?.let { sel ->
                            val article = buildReaderTtsArticleForTts(viewModel, viewModel.bookInfo?.bookId ?: 0)
                            // Reading from a selection needs an article built from the view model,
                            // with book id 0 when no book info exists, and a logged-in user; each
                            // refusal shows a toast and still clears the selection.
                            if (article == null) {
                                Toast.makeText(context, "暂无法朗读", Toast.LENGTH_SHORT).show()
                                dismissSimSel(onDismissReaderMenu, suppressDpUntil, simSelActive, simSelRange)
                            } else if (!UserSession.isLoggedIn) {
                                Toast.makeText(context, "请先登录后再使用听书", Toast.LENGTH_SHORT).show()
                                dismissSimSel(onDismissReaderMenu, suppressDpUntil, simSelActive, simSelRange)
                            } else {
                                // Rebuilds the annotated text the same way the page renders it, so
                                // selection indices, which refer to that annotated text, can be
                                // mapped back to a paragraph.
                                val globalIdx = computeGlobalDpIdxOffset(viewModel.cleanedText, pageInfo.startOffset, pageInfo.isContinuation)
                                val ann = buildReaderAnnotatedString(
                                    pageInfo.text, config, pageInfo.isContinuation,
                                    pageInfo.isLastParagraphContinued, viewModel.dpStatsMap, globalIdx
                                )
                                // Paragraphs on this page, split on newlines; paraIdxInPage
                                // indexes this list and is added to the page's first global DP
                                // index. Example: globalIdx 40 with the selection in the third
                                // paragraph gives tapDpIdx 42.
                                val paraTexts = pageInfo.text.split("\n")
                                val paraIdxInPage = paragraphIndexInPageAnnot(ann.text, sel.start, paraTexts)
                                val tapDpIdx = globalIdx + paraIdxInPage
                                // An index past the end of the list yields an empty paragraph text
                                // instead of throwing.
                                val paraText = paraTexts.getOrNull(paraIdxInPage) ?: ""
                                // The start is clamped to the text, and the end to between the
                                // selection start and the text length, before the selected
                                // annotated text is cut out.
                                val annSubstring = ann.text.substring(
                                    sel.start.coerceIn(0, ann.text.length),
                                    sel.end.coerceIn(sel.start, ann.text.length)
                                )
                                // Finds where the selected text begins inside the paragraph's
                                // plain text, which gives the character offset that reading starts
                                // from.
                                val charOffset = compactMatchStartInParagraph(paraText, annSubstring)
                                // The toast appears only when reading actually starts; the
                                // selection is cleared either way.
                                if (ReaderTtsController.startReadFromSelection(context, article, tapDpIdx, charOffset)) {
                                    Toast.makeText(context, "从选中处开始朗读", Toast.LENGTH_SHORT).show()
                                }
                                dismissSimSel(onDismissReaderMenu, suppressDpUntil, simSelActive, simSelRange)
                            }
                        }
                    },
                    onBlankTap = { charIdx ->
                        // 关闭菜单, 并在 700ms 内忽略随后的点击
                        onDismissReaderMenu()
                        suppressDpUntil.longValue = SystemClock.elapsedRealtime() + 700L
                        // Tap-to-select sentence: 点文本 → 圈中句子
                        val fresh = viewModel.getPageContent(libToPager(libPage))
                        if (fresh != null) {
                            // Re-reads the page from the view model by libPage instead of using
                            // the pageInfo captured at composition, then builds the same annotated
                            // text the page draws for expandToSentence to work on.
                            val globalIdx = computeGlobalDpIdxOffset(viewModel.cleanedText, fresh.startOffset, fresh.isContinuation)
                            val ann = buildReaderAnnotatedString(
                                fresh.text, config, fresh.isContinuation,
                                fresh.isLastParagraphContinued, viewModel.dpStatsMap, globalIdx
                            )
                            // Selects the sentence around the tapped character and shows it,
                            // replacing any earlier selection.
                            simSelRange.value = expandToSentence(charIdx, ann.text)
                            simSelActive.value = true
                        }
                    },
                    onLayoutReady = if (isPrimary) ({ layout: CanvasReaderLayout, ann: AnnotatedString ->
                        currentLayout.value = layout
                        // Non-primary pages get null callbacks, so only the primary page sets
                        // these holders.
                        currentAnnotated.value = ann
                    }) else null,
                    onOffsetChanged = if (isPrimary) ({ offset: Offset ->
                        lastPressOffset.value = offset
                    }) else null,
                )
            }
            // 前一页到达章末: 评分页
            showRatingPage -> {
                RatingPageContent(
                    viewModel = viewModel, config = config,
                    commentVm = commentVm, bitmap = bitmap,
                    onPrevChapter = onPrevChapter, onOpenChapterList = onOpenChapterList,
                    onNextChapter = onNextChapter, onWriteComment = onWriteComment,
                    onViewAllComments = onViewAllComments,
                    sharedUserScore = ratingSharedDragScore
                )
            }
            // 兜底空页
            else -> Box(Modifier.fillMaxSize())
        }
    }
}

/**
 * Draws one text page: an opaque background, an optional custom image with blur and a tint
 * overlay, an optional chapter-title header, the text area, and an optional footer with time,
 * battery and progress. The text area always takes the remaining height and reports its pixel
 * size, even when the page has no text.
 */
@Composable
internal fun FullPageContent(
    info: PageInfo?,
    model: com.example.hutaoappv1.ui.reader_v3.ReaderViewModel,
    dpVm: DpViewModel,
    config: com.example.hutaoappv1.data.model.ReaderConfig,
    chapterTitle: String,
    currentTime: String,
    batteryLevel: Int,
    readingProgress: Float,
    topPadding: Dp,
    bottomPadding: Dp,
    onContentSizeChanged: (Int, Int) -> Unit,
    articleTitle: String = "",
    rating: com.example.hutaoappv1.data.model.ArticleRating? = null,
    bitmap: ImageBitmap? = null,
    simSelectionActive: Boolean = false,
    selectionRange: SelectionRange? = null,
    onRangeChange: (SelectionRange) -> Unit = { },
    onDismissSelection: () -> Unit = { },
    onCopy: (String) -> Unit = { },
    onDpClick: (Int) -> Unit = { },
    onShare: (String) -> Unit = { },
    onReadAloud: () -> Unit = { },
    onBlankTap: (Int) -> Unit = { },
    onLayoutReady: ((CanvasReaderLayout, AnnotatedString) -> Unit)? = null,
    onOffsetChanged: ((Offset) -> Unit)? = null
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(config.opaqueBackgroundColor)
    ) {
        // Custom background with blur/opacity/colorMode
        if (config.useCustomBg && bitmap != null) {
            // The blur level strings map to 4, 12 or 24 dp; any other value means no blur modifier
            // at all.
            val blurDp = when (config.customBgBlur) { "low" -> 4.dp; "mid" -> 12.dp; "high" -> 24.dp; else -> 0.dp }
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().then(if (blurDp > 0.dp) Modifier.blur(blurDp) else Modifier),
                contentScale = ContentScale.Crop
            )
            // Overlay strength is the inverse of the chosen opacity scaled by 0.85: opacity 0.6
            // gives alpha 0.4 and an overlay alpha of 0.34, and opacity 1 gives no visible
            // overlay. Colour mode "white" gets a black overlay; any other mode gets a white one.
            val alpha = 1f - config.customBgOpacity
            val overlayColor = if (config.customBgColorMode == "white") Color.Black.copy(alpha = alpha * 0.85f) else Color.White.copy(alpha = alpha * 0.85f)
            Box(Modifier.fillMaxSize().background(overlayColor))
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = topPadding, bottom = bottomPadding)
        ) {
            if (config.showReadingInfo) {
                Text(
                    text = chapterTitle,
                    modifier = Modifier.padding(
                        start = config.horizontalPaddingDp,
                        top = 6.dp,
                        end = config.horizontalPaddingDp,
                        bottom = 4.dp
                    ),
                    color = config.textColor.copy(alpha = 0.35f),
                    fontSize = 12.sp,
                    fontFamily = config.fontFamily,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            // Weight 1 gives the text area all the height left after the header and footer, and
            // onSizeChanged reports that size in pixels to the caller.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onSizeChanged { onContentSizeChanged(it.width, it.height) },
                contentAlignment = Alignment.TopStart
            ) {
                if (info != null && info.text.isNotEmpty()) {
                    // The global DP offset is recomputed from the page's start offset so paragraph
                    // indices and TTS highlights refer to the whole chapter; a start offset of 0
                    // marks the chapter's first page.
                    ReaderTextContent(
                        pageText = info.text,
                        config = config,
                        isContinuation = info.isContinuation,
                        isLastParagraphContinued = info.isLastParagraphContinued,
                        isChapterFirstPage = info.startOffset == 0,
                        articleTitle = articleTitle,
                        rating = rating,
                        dpStatsMap = model.dpStatsMap,
                        ttsHighlightDPRange = com.example.hutaoappv1.tts.ReaderTtsController.highlightedParagraphDPRange,
                        ttsHighlightColor = simulationTtsTextHighlightColor(config),
                        globalDpIdxOffset = computeGlobalDpIdxOffset(model.cleanedText, info.startOffset, info.isContinuation),
                        simSelectionActive = simSelectionActive,
                        selectionRange = selectionRange,
                        onRangeChange = onRangeChange,
                        onBlankTap = onBlankTap,
                        onDismissSelection = onDismissSelection,
                        onCopy = onCopy,
                        onReadAloud = onReadAloud,
                        onDpClick = onDpClick,
                        onShare = onShare,
                        onLayoutReady = onLayoutReady,
                        onOffsetChanged = onOffsetChanged,
                        widthPx = model.pageTextWidthPx
                    )
                }
            }

            if (config.showReadingInfo) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = config.horizontalPaddingDp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = currentTime,
                            color = config.textColor.copy(alpha = 0.4f),
                            fontSize = 11.sp
                        )
                        Spacer(Modifier.width(6.dp))
                        Icon(
                            imageVector = Icons.Default.BatteryFull,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = config.textColor.copy(alpha = 0.4f)
                        )
                        Text(
                            text = "$batteryLevel%",
                            color = config.textColor.copy(alpha = 0.4f),
                            fontSize = 11.sp
                        )
                    }
                    // readingProgress is printed with one decimal and a percent sign, so 42.37
                    // shows as 42.4%.
                    Text(
                        text = String.format("%.1f%%", readingProgress),
                        color = config.textColor.copy(alpha = 0.4f),
                        fontSize = 11.sp
                    )
                }
            }

        }
    }
}

/**
 * Every dismissal path goes through here, so closing the menu or a selection always starts the
 * same 700 ms window in which onCustomTap swallows a tap.
 */
private fun dismissSimSel(onDismissReaderMenu: () -> Unit, suppressDpUntil: MutableLongState, simSelActive: androidx.compose.runtime.MutableState<Boolean>, simSelRange: androidx.compose.runtime.MutableState<SelectionRange?>) {
    // 关闭菜单 + 设置 700ms 点击冷却 + 清除选区状态
    onDismissReaderMenu()
    suppressDpUntil.longValue = SystemClock.elapsedRealtime() + 700L
    simSelActive.value = false
    simSelRange.value = null
}

// Maps a PageCurl index to the reader's pager index (LIB_HALF lines up with Int.MAX_VALUE / 2)
internal fun libToPager(libIdx: Int): Int = libIdx - (LIB_HALF - Int.MAX_VALUE / 2)

// Maps pagerIndex back to libIndex
internal fun pagerToLib(pagerIdx: Int): Int = pagerIdx + (LIB_HALF - Int.MAX_VALUE / 2)

// Whether the given pager page lies past the rating page.
internal fun isAfterRatingPageIndex(
    config: ReaderConfig, viewModel: ReaderViewModel,
    libIdxOfLastContent: androidx.compose.runtime.MutableIntState, pagerIdx: Int
): Boolean {
    // With the chapter end page disabled there is no rating page to pass.
    if (!config.showChapterEndPage) return false
    // Once the rating page's curl index is known, any later index counts as past it.
    if (libIdxOfLastContent.intValue >= 0 && pagerToLib(pagerIdx) > libIdxOfLastContent.intValue) return true
    // Fallback while that index is unknown: if the page two back ends the chapter, the page one
    // back is the rating page. Example: last text page 7 ends the chapter, so page 8 is the rating
    // page and page 9 returns true.
    val prevContent = viewModel.getPageContent(pagerIdx - 2)
    return prevContent != null && prevContent.text.isNotEmpty() && prevContent.endOffset >= viewModel.cleanedText.length
}

/**
 * Needs two swipes past the rating page within NEXT_CHAPTER_CONFIRM_WINDOW_MS to open the next
 * chapter; the first swipe only warns.
 */
internal fun handleNextChapterPageAttempt(
    viewModel: ReaderViewModel,
    haptic: HapticFeedback,
    onNextChapter: () -> Unit,
    context: Context,
    lastNextChapterAttemptAt: androidx.compose.runtime.MutableState<Long>
) {
    // A missing next chapter or a non-positive next article id shows the boundary hint instead and
    // leaves the timestamp untouched.
    if (!viewModel.hasNextChapter || viewModel.nextArticleId <= 0) {
        // No next chapter: show the boundary hint
        viewModel.showBoundaryHint(false)
        return
    }
    val now = SystemClock.elapsedRealtime()
    // Example: a first attempt at 10_000 ms stores 10_000; a second at 11_800 comes 1_800 ms
    // later, within 2_500, and opens the chapter; a second at 13_000 comes 3_000 ms later and is
    // treated as a new first attempt.
    if (now - lastNextChapterAttemptAt.value <= NEXT_CHAPTER_CONFIRM_WINDOW_MS) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The stored time is not updated here, so it still refers to the first attempt.
        onNextChapter()
    } else {
        lastNextChapterAttemptAt.value = now
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        Toast.makeText(context, "再次左滑翻页进入下一章", Toast.LENGTH_SHORT).show()
    }
}

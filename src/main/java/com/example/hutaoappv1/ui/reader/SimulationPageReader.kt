/*
 * Renders the reader as curl-animated pages with the page-curl library, translating between the
 * library's page index, which starts at LIB_HALF inside a fixed LIB_PAGE_COUNT, and the view
 * model's pager index, which is centred on Int.MAX_VALUE / 2. Several effects keep both sides in
 * step: one watches the curl position to preload the next chapter and arm a placeholder slot one
 * past the last text page, one hands every position to handlePagerPageChange, one snaps the curl
 * to the view model's currentPage, and others follow TTS highlights and external page-turn
 * requests. Each curl slot draws one of three things: the next-chapter placeholder, the article's
 * last page with a scrolling comment list, or a plain text page. Text selection state lives once
 * in SimulationPageReader and is shared by every slot.
 */
package com.example.hutaoappv1.ui.reader

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.data.model.ReaderTheme
import com.example.hutaoappv1.tts.ReaderTtsController
import com.example.hutaoappv1.ui.reader_v3.comment.CommentReplySheet
import com.example.hutaoappv1.ui.reader_v3.comment.CommentViewModel
import com.example.hutaoappv1.ui.reader_v3.comment.commentSectionItems
import com.example.hutaoappv1.ui.reader_v3.dp.DpViewModel
import eu.belrabex.pagecurl.config.rememberPageCurlConfig
import eu.belrabex.pagecurl.page.PageCurl
import eu.belrabex.pagecurl.page.rememberPageCurlState
import kotlinx.coroutines.flow.collectLatest

/** Simulation 模式：从第 [LIB_HALF] 页开始，向前向后都有页可供手势翻动 */
private const val LIB_HALF = 50_000
/** 永远假装有足够多页，保证即便在首尾位置上下手势都能用 */
private const val LIB_PAGE_COUNT = 100_000

// pager 页码以 Int.MAX_VALUE / 2 为中心，lib 页码以 LIB_HALF 为中心
internal fun pagerToLib(pagerIndex: Int): Int = pagerIndex - (Int.MAX_VALUE / 2 - LIB_HALF)
/**
 * pagerToLib and libToPager are exact inverses, so a round trip returns the input. For example,
 * pagerToLib(Int.MAX_VALUE / 2) gives LIB_HALF = 50000, and libToPager(50001) gives Int.MAX_VALUE
 * / 2 + 1 = 1073741824.
 */
internal fun libToPager(libIndex: Int): Int = libIndex - (LIB_HALF - Int.MAX_VALUE / 2)

/**
 * Simulation 模式 — 使用 page-curl 库实现仿真翻页
 * 支持跨章节（继续翻页进入下一章）
 */
@Composable
fun SimulationPageReader(
    viewModel: ReaderViewModel,
    commentVm: CommentViewModel,
    dpVm: DpViewModel,
    onCenterTap: () -> Unit,
    chapterTitle: String,
    currentTime: String,
    percent: Int,
    topPadding: Dp,
    bottomPadding: Dp,
    onContentSizeChanged: (Int, Int) -> Unit,
    bitmap: ImageBitmap? = null
) {
    val config = viewModel.config
    // The curl starts at LIB_HALF, which maps to pager Int.MAX_VALUE / 2. The currentPage effect
    // below then snaps it to the page the view model actually holds.
    val pageCurlState = rememberPageCurlState(initialCurrent = LIB_HALF)

    // 背景色变化时需手动回写 PageCurlConfig 的 backPageColor
    val pageConfig = rememberPageCurlConfig(
        backPageColor = config.opaqueBackgroundColor,
        backPageContentAlpha = 0.15f,
        shadowColor = Color.Black,
        shadowAlpha = 0.25f,
        tapCustomEnabled = true,
        onCustomTap = { size, offset ->
            // 中心 40% 区域的点击交给 onCenterTap
            val left = size.width * 0.3f
            val right = size.width * 0.7f
            val isCenter = offset.x > left && offset.x < right
            if (isCenter) {
                // A tap counts as central only when x lies strictly between 30% and 70% of the
                // width. On a 1000 px page that means 300 < x < 700. Returning true consumes the
                // tap so no page turn follows, while false lets the library treat the tap as a
                // turn.
                onCenterTap()
                true  // 已处理，不翻页
            } else {
                false // 交给翻页
            }
        }
    )
    // Keyed on the colour, so the remembered config is rewritten only when the background colour
    // actually changes, not on every recomposition.
    LaunchedEffect(config.opaqueBackgroundColor) { pageConfig.backPageColor = config.opaqueBackgroundColor }

    // 监听翻页位置：翻到本章末页时准备下一章
    val nextChapterLibIndex = remember { mutableIntStateOf(-1) }
    // collectLatest drops work for a position that has already been superseded by a newer one.
    // Nothing is armed at all when there is no next chapter.
    LaunchedEffect(pageCurlState) {
        snapshotFlow { pageCurlState.current }
            .collectLatest { lib ->
                if (!viewModel.hasNextChapter) return@collectLatest
                val pager = libToPager(lib)
                // Only a page with text arms the placeholder: past the last page handlePagerPageChange
                // owns the slot, and a second arming here would move it on with every swipe.
                if (viewModel.getPageContent(pager)?.text.isNullOrEmpty()) return@collectLatest
                val lastPage = viewModel.totalPages - 1
                // Reaching a text page whose pager index is at or beyond totalPages - 1 triggers a
                // preload and marks the slot right after it (lib + 1) as the next-chapter
                // placeholder.
                if (pager >= lastPage) {
                    viewModel.nextChapterPreload()
                    // The placeholder index is written only when the armed slot actually moves, so
                    // staying on the last page does not rewrite it.
                    if (nextChapterLibIndex.intValue != lib + 1) {
                        nextChapterLibIndex.intValue = lib + 1
                    }
                }
            }
    }

    // 翻页后同步到 ViewModel；越过本章末页再翻一次进入下一章
    LaunchedEffect(pageCurlState) {
        // Plain collect, unlike the effect above, so every position is passed on in order.
        // handlePagerPageChange also receives the curl state and the placeholder index, which it
        // needs to decide when a further swipe enters the next chapter.
        snapshotFlow { pageCurlState.current }
            .collect { lib -> handlePagerPageChange(lib, viewModel, pageCurlState, nextChapterLibIndex) }
    }

    // 页码变化时同步 page-curl 位置
    LaunchedEffect(viewModel.currentPage) {
        // The inequality check skips a snap when the curl is already on the page. This is the case
        // when the currentPage change came from the user's own swipe, which the collector above
        // synced into the view model.
        val libPage = pagerToLib(viewModel.currentPage)
        if (pageCurlState.current != libPage) pageCurlState.snapTo(libPage)
    }

    // TTS 跟随：高亮段落变化时跳到对应页
    val highlightRange = ReaderTtsController.highlightedParagraphDPRange
    // Runs again on each new highlighted range. A null range, or auto-follow being off, leaves the
    // page where it is. Otherwise the reader jumps to the page holding the range's first paragraph
    // index.
    LaunchedEffect(highlightRange) {
        val range = highlightRange ?: return@LaunchedEffect
        if (!ReaderTtsController.shouldAutoFollow()) return@LaunchedEffect
        viewModel.jumpToParagraphDPIndex(range.first)
    }

    // 接收外部翻页请求
    LaunchedEffect(pageCurlState) {
        // External page-turn requests are collected for as long as this curl state is alive, and
        // PageTurnCollector applies them to it.
        viewModel.pageNavRequest.collect(PageTurnCollector(pageCurlState))
    }

    // 选中状态
    var selectionState by remember { mutableStateOf(false) }
    var selectionInfo by remember { mutableStateOf<SelectionRange?>(null) }
    val context = LocalContext.current

    // The count is fixed at LIB_PAGE_COUNT no matter how many pages the chapter has, so gestures
    // in either direction always have a slot to curl into. Each slot's libIndex is converted back
    // to a pager index before content is looked up.
    PageCurl(
        count = LIB_PAGE_COUNT,
        modifier = Modifier.fillMaxSize(),
        state = pageCurlState,
        config = pageConfig
    ) { libIndex ->
        val pagerIndex = libToPager(libIndex)
        val pageText = viewModel.getPageContent(pagerIndex)
        // The placeholder shows only in the armed slot, only while a next chapter exists, and only
        // when that slot has no text. If the armed slot does hold text, it renders as an ordinary
        // page instead.
        val isNextChapterLib = libIndex == nextChapterLibIndex.intValue
        val showNextChapterPage = isNextChapterLib && viewModel.hasNextChapter
            && (pageText == null || pageText.text.isEmpty())

        if (showNextChapterPage) {
            // The centred column shows a dim label, the next chapter's title (cut to three lines
            // with an ellipsis), and a dim hint.
            val nextTitle = viewModel.nextArticleTitle
            Box(
                modifier = Modifier.fillMaxSize().background(config.opaqueBackgroundColor),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 40.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("下一章", color = config.textColor.copy(alpha = 0.4f), fontSize = 14.sp)
                    Spacer(Modifier.height(12.dp))
                    Text(nextTitle, color = config.textColor, fontSize = 18.sp,
                        fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis, maxLines = 3)
                    Spacer(Modifier.height(20.dp))
                    Text("继续翻页进入下一章", color = config.textColor.copy(alpha = 0.35f), fontSize = 13.sp)
                }
            }
        } else {
            // 本页有内容而下一页为空 → 本页为文章最后一页，挂载评论区
            val nextPageText = viewModel.getPageContent(pagerIndex + 1)
            // Here the page has text and the following pager index has none or is empty. The page
            // is then drawn with the comment list below it and without the selection callbacks,
            // because FullPageWithComments takes none.
            val isArticleLastPage = pageText != null && pageText.text.isNotEmpty()
                && (nextPageText == null || nextPageText.text.isEmpty())
            if (isArticleLastPage) {
                FullPageWithComments(pageText, viewModel, commentVm, dpVm, config,
                    chapterTitle, currentTime, percent, topPadding, bottomPadding,
                    onContentSizeChanged, bitmap)
            } else {
                // Ordinary text page. The article title and rating come from articleData and fall
                // back to "" and null when it is absent. The selection flag, the range and all
                // action callbacks are routed through the shared state above.
                FullPageContent(pageText, viewModel, dpVm, config, chapterTitle, currentTime, percent, viewModel.readingProgress,
                    topPadding, bottomPadding, onContentSizeChanged, viewModel.articleData?.articleTitle ?: "", viewModel.articleData?.articleRating, bitmap,
                    selectionState, selectionInfo,
                    onSelectionChanged = { sel -> selectionInfo = sel },
                    onSelectionDismiss = { selectionState = false; selectionInfo = null },
                    onCopy = { text ->
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("text", text))
                        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
                        selectionState = false; selectionInfo = null
                    },
                    onDpClick = { dpIdx ->
                        selectionState = false; selectionInfo = null
                        dpVm.openDpSheet(dpIdx)
                    },
                    onShare = { Toast.makeText(context, "分享功能开发中", Toast.LENGTH_SHORT).show()
                        selectionState = false; selectionInfo = null },
                    onSelectWord = { offset ->
                        val pageInfo = viewModel.getPageContent(libToPager(libIndex))
                        if (pageInfo != null) {
                            // The page is looked up again by libIndex rather than reusing pageText
                            // from composition. The same annotated string that ReaderTextContent
                            // displays is then rebuilt, with the same DP offset, so the tapped
                            // offset indexes the same characters.
                            val dpIdxOffset = computeGlobalDpIdxOffset(viewModel.cleanedText, pageInfo.startOffset, pageInfo.isContinuation)
                            val annot = buildReaderAnnotatedString(pageInfo.text, config, pageInfo.isContinuation, viewModel.dpStatsMap, dpIdxOffset)
                            // expandToWord widens the tapped offset into a range within the built
                            // text, and setting selectionState shows the selection UI for that
                            // range.
                            selectionInfo = expandToWord(offset, annot.text)
                            selectionState = true
                        }
                    }
                )
            }
        }
    }

    // 评论回复 BottomSheet 覆盖在 Simulation 翻页之上
    CommentReplySheet(
        commentVm,
        textColor = config.textColor,
        secondaryTextColor = config.textColor.copy(alpha = 0.5f),
        bgColor = config.opaqueBackgroundColor
    )
}

/**
 * Draws one text page in a full-size box: an optional custom background image with blur and a
 * colour overlay, then a column made of a title bar, the text area and a bottom bar. Only the
 * weighted text box reports its size through onSizeChanged, so the title bar, bottom bar and
 * vertical padding are left out of the reported size.
 */
@Composable
private fun FullPageContent(
    info: PageInfo?,
    viewModel: ReaderViewModel,
    dpVm: DpViewModel,
    config: ReaderConfig,
    chapterTitle: String,
    currentTime: String,
    percent: Int,
    readingProgress: Float,
    topPadding: Dp,
    bottomPadding: Dp,
    onSizeChanged: (Int, Int) -> Unit,
    articleTitle: String = "",
    rating: com.example.hutaoappv1.data.model.ArticleRating? = null,
    customBg: ImageBitmap? = null,
    showSelection: Boolean = false,
    selection: SelectionRange? = null,
    onSelectionChanged: (SelectionRange) -> Unit = {},
    onSelectionDismiss: () -> Unit = {},
    onCopy: (String) -> Unit = {},
    onDpClick: (Int) -> Unit = {},
    onShare: () -> Unit = {},
    onSelectWord: (Int) -> Unit = {}
) {
    Box(Modifier.fillMaxSize().background(config.opaqueBackgroundColor), contentAlignment = Alignment.TopStart) {
        // 自定义背景图 + 毛玻璃
        if (config.useCustomBg && customBg != null) {
            // Unknown blur settings fall to 0.dp, in which case no blur modifier is added at all.
            val blurDp = when (config.customBgBlur) {
                "low" -> 4.dp
                "mid" -> 12.dp
                "high" -> 24.dp
                else -> 0.dp
            }
            Image(
                bitmap = customBg,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().then(
                    if (blurDp > 0.dp) Modifier.blur(blurDp) else Modifier
                ),
                contentScale = ContentScale.Crop
            )
            // A higher background opacity gives a lighter overlay. Opacity 1 gives alpha 0, and
            // opacity 0.4 gives 0.6 × 0.85 = 0.51. The "white" colour mode gets a black overlay,
            // and every other mode gets a white one.
            val overlayAlpha = 1f - config.customBgOpacity
            val overlayColor = if (config.customBgColorMode == "white") {
                Color.Black.copy(alpha = overlayAlpha * 0.85f)
            } else {
                Color.White.copy(alpha = overlayAlpha * 0.85f)
            }
            Box(Modifier.fillMaxSize().background(overlayColor))
        }
        Column(Modifier.fillMaxSize().padding(top = topPadding, bottom = bottomPadding),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // 顶栏：章节标题
            if (config.showReadingInfo) {
                Text(chapterTitle,
                    modifier = Modifier.padding(start = config.horizontalPaddingDp, top = 6.dp, end = config.horizontalPaddingDp, bottom = 4.dp),
                    color = config.textColor.copy(alpha = 0.35f), fontSize = 12.sp,
                    fontFamily = config.fontFamily,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
            }

            // 内容
            Box(Modifier.weight(1f).fillMaxWidth().onSizeChanged { onSizeChanged(it.width, it.height) }, contentAlignment = Alignment.TopStart) {
                // An empty or null page draws no text, but its box still takes the weighted space
                // and still reports its size.
                if (info != null && info.text.isNotEmpty()) {
                    // The same offset calculation is used in onSelectWord, so the rendered text
                    // and the text used for word expansion stay aligned.
                    val dpIdxOffset = computeGlobalDpIdxOffset(viewModel.cleanedText, info.startOffset, info.isContinuation)
                    // A startOffset of 0 marks the page that starts the text. Together with it,
                    // the article title and rating are passed in.
                    ReaderTextContent(info.text, config, info.isContinuation, info.startOffset == 0,
                        articleTitle, rating,
                        viewModel.dpStatsMap, dpIdxOffset,
                        ReaderTtsController.highlightedParagraphDPRange,
                        simulationTtsTextHighlightColor(config),
                        showSelection, selection, onSelectionChanged, onSelectWord, onSelectionDismiss, onCopy, onDpClick, onShare
                    )
                }
            }

            // 底栏
            if (config.showReadingInfo) {
                // The bottom bar shows the time and percent next to a battery icon on the left,
                // and the reading progress on the right.
                Row(Modifier.fillMaxWidth().padding(horizontal = config.horizontalPaddingDp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text(currentTime, color = config.textColor.copy(alpha = 0.4f), fontSize = 11.sp)
                        Spacer(Modifier.width(6.dp))
                        Icon(Icons.Default.BatteryFull, contentDescription = null, modifier = Modifier.size(14.dp), tint = config.textColor.copy(alpha = 0.4f))
                        Text("$percent%", color = config.textColor.copy(alpha = 0.4f), fontSize = 11.sp)
                    }
                    // Progress is printed with one decimal place and a percent sign, so 37.25
                    // appears as "37.3%".
                    Text(String.format("%.1f%%", readingProgress), color = config.textColor.copy(alpha = 0.4f), fontSize = 11.sp)
                }
            }
        }
    }
}

/**
 * The TTS highlight uses a fixed accent colour whose alpha is 0.24 in the NIGHT theme and 0.16 in
 * every other theme.
 */
private fun simulationTtsTextHighlightColor(config: ReaderConfig): Color {
    val accent = Color(0xFFE74C3C)
    val alpha = if (config.theme == ReaderTheme.NIGHT) 0.24f else 0.16f
    return accent.copy(alpha = alpha)
}

/**
 * Uses the same background, title bar and bottom bar as FullPageContent, but places the page text
 * and the comment section in one LazyColumn that scrolls inside the page. No selection callbacks
 * are passed, so ReaderTextContent runs with its defaults here. Reading progress is read straight
 * from the view model rather than passed in.
 */
@Composable
private fun FullPageWithComments(
    info: PageInfo?,
    viewModel: ReaderViewModel,
    commentVm: CommentViewModel,
    dpVm: DpViewModel,
    config: ReaderConfig,
    chapterTitle: String,
    currentTime: String,
    percent: Int,
    topPadding: Dp,
    bottomPadding: Dp,
    onSizeChanged: (Int, Int) -> Unit,
    customBg: ImageBitmap? = null
) {
    Box(Modifier.fillMaxSize().background(config.opaqueBackgroundColor), contentAlignment = Alignment.TopStart) {
        // 自定义背景图 + 毛玻璃
        if (config.useCustomBg && customBg != null) {
            val blurDp = when (config.customBgBlur) {
                "low" -> 4.dp
                "mid" -> 12.dp
                "high" -> 24.dp
                else -> 0.dp
            }
            Image(
                bitmap = customBg,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().then(
                    if (blurDp > 0.dp) Modifier.blur(blurDp) else Modifier
                ),
                contentScale = ContentScale.Crop
            )
            val overlayAlpha = 1f - config.customBgOpacity
            val overlayColor = if (config.customBgColorMode == "white") {
                Color.Black.copy(alpha = overlayAlpha * 0.85f)
            } else {
                Color.White.copy(alpha = overlayAlpha * 0.85f)
            }
            Box(Modifier.fillMaxSize().background(overlayColor))
        }
        Column(Modifier.fillMaxSize().padding(top = topPadding, bottom = bottomPadding),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // 顶栏
            if (config.showReadingInfo) {
                Text(chapterTitle,
                    modifier = Modifier.padding(start = config.horizontalPaddingDp, top = 6.dp, end = config.horizontalPaddingDp, bottom = 4.dp),
                    color = config.textColor.copy(alpha = 0.35f), fontSize = 12.sp,
                    fontFamily = config.fontFamily,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
            }

            // 文章内容 + 评论区（LazyColumn 内部滚动）
            // The list takes the page's text area, as FullPageContent's box does: its size is the one reported
            LazyColumn(Modifier.weight(1f).fillMaxWidth().onSizeChanged { onSizeChanged(it.width, it.height) }) {
                // Fixed keys keep the text item, the divider and the bottom spacer stable while
                // comment items are added or removed.
                item(key = "__sim_page_text__") {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        if (info != null && info.text.isNotEmpty()) {
                            val dpIdxOffset = computeGlobalDpIdxOffset(viewModel.cleanedText, info.startOffset, info.isContinuation)
                            ReaderTextContent(info.text, config, info.isContinuation, info.startOffset == 0,
                                viewModel.articleData?.articleTitle ?: "", viewModel.articleData?.articleRating,
                                viewModel.dpStatsMap, dpIdxOffset,
                                ReaderTtsController.highlightedParagraphDPRange, simulationTtsTextHighlightColor(config),
                            )
                        }
                    }
                }
                // 分隔线 + 评论区
                item(key = "__sim_comment_divider__") {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = config.horizontalPaddingDp, vertical = 16.dp),
                        thickness = 0.5.dp,
                        color = config.textColor.copy(alpha = 0.1f)
                    )
                }
                // commentSectionItems appends the comment entries into this same list, between the
                // divider and the bottom spacer.
                commentSectionItems(
                    commentVm,
                    config.textColor,
                    config.textColor.copy(alpha = 0.5f),
                    config.opaqueBackgroundColor,
                )
                // The trailing spacer leaves room after the last comment so it does not sit flush
                // against the bottom bar.
                item(key = "__sim_comment_bottom__") { Spacer(Modifier.height(24.dp)) }
            }

            // 底栏
            if (config.showReadingInfo) {
                Row(Modifier.fillMaxWidth().padding(horizontal = config.horizontalPaddingDp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text(currentTime, color = config.textColor.copy(alpha = 0.4f), fontSize = 11.sp)
                        Spacer(Modifier.width(6.dp))
                        Icon(Icons.Default.BatteryFull, contentDescription = null, modifier = Modifier.size(14.dp), tint = config.textColor.copy(alpha = 0.4f))
                        Text("$percent%", color = config.textColor.copy(alpha = 0.4f), fontSize = 11.sp)
                    }
                    Text(String.format("%.1f%%", viewModel.readingProgress), color = config.textColor.copy(alpha = 0.4f), fontSize = 11.sp)
                }
            }
        }
    }
}

/*
 * Renders one page of page-mode text and holds small helpers that every reader version shares.
 * ReaderTextContent builds the page's annotated string and turns a TTS highlight, given as global
 * paragraph indexes, into a character range on this page. It passes both to
 * CanvasSelectableTextWithToolbar, and onLayoutReady hands the layout and text back, so a caller
 * can hit-test dp badges with checkDpHit. The TTS helpers build a ReaderTtsArticle from view-model
 * values, and ReaderTtsAutoNext keeps ReaderTtsController's auto-next callback tied to chapter
 * navigation while the screen is composed. The share, feedback and paragraph-index helpers turn
 * reader-menu actions into a draft, a route or an index.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.data.model.ArticleData
import com.example.hutaoappv1.data.model.ArticleRating
import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.tts.ReaderTtsArticle
import com.example.hutaoappv1.tts.ReaderTtsController
import com.example.hutaoappv1.ui.screens.ProblemFeedbackRoute
import com.example.hutaoappv1.ui.screens.messages.MessagesNovelShareDraft
import com.example.hutaoappv1.ui.reader_v3.layout.CanvasReaderLayout
import com.example.hutaoappv1.ui.reader_v3.layout.toCanvasReaderStyle

/**
 * The text of one page in page mode: the chapter title on the chapter's first page, then the
 * page's paragraphs drawn by the Canvas engine with dp badges, the TTS highlight and selection.
 */
@Composable
fun ReaderTextContent(
    pageText: String,
    config: ReaderConfig,
    isContinuation: Boolean,
    isLastParagraphContinued: Boolean,
    isChapterFirstPage: Boolean,
    articleTitle: String,
    rating: ArticleRating?,
    dpStatsMap: Map<Int, Int>,
    ttsHighlightDPRange: IntRange?,
    ttsHighlightColor: Color,
    globalDpIdxOffset: Int,
    simSelectionActive: Boolean,
    selectionRange: SelectionRange?,
    onRangeChange: (SelectionRange) -> Unit,
    onBlankTap: (Int) -> Unit,
    onDismissSelection: () -> Unit,
    onCopy: (String) -> Unit,
    onReadAloud: () -> Unit,
    onDpClick: (Int) -> Unit,
    onShare: (String) -> Unit,
    onLayoutReady: ((CanvasReaderLayout, AnnotatedString) -> Unit)?,
    onOffsetChanged: ((Offset) -> Unit)?,
    widthPx: Int
) {
    val density = LocalDensity.current
    // The annotated string is rebuilt only when one of these keys changes; of the whole config,
    // only showDpIcon is a key, so other config fields passed to the builder do not trigger a
    // rebuild by themselves.
    val annotated = remember(pageText, isContinuation, isLastParagraphContinued, dpStatsMap, globalDpIdxOffset, config.showDpIcon) {
        buildReaderAnnotatedString(pageText, config, isContinuation, isLastParagraphContinued, dpStatsMap, globalDpIdxOffset)
    }
    // The paragraphs under the TTS highlight (global dp indexes) as a character range of this page
    val highlight = ttsHighlightDPRange?.let { range ->
        val paras = annotated.text.split("\n")
        // start and end stay -1 until a paragraph of this page falls in the range, and a -1 start
        // yields a null highlight.
        var start = -1
        var end = -1
        var offset = 0
        // Example: the paragraphs "ab" and "cde" start at offsets 0 and 3, with globalDpIdxOffset
        // 10 and range 11..11. Only i = 1 matches, so the result is SelectionRange(3, 6).
        paras.forEachIndexed { i, p ->
            if (globalDpIdxOffset + i in range) {
                // The first matching paragraph fixes start, and each later match pushes end
                // forward, so the range runs from the first to the last highlighted paragraph on
                // the page.
                if (start < 0) start = offset
                end = offset + p.length
            }
            // The +1 steps over the "\n" that split removed, so offsets stay aligned with
            // annotated.text.
            offset += p.length + 1
        }
        if (start >= 0) SelectionRange(start, end) else null
    }
    Column(Modifier.fillMaxWidth()) {
        if (isChapterFirstPage) {
            Text(
                articleTitle,
                modifier = Modifier.padding(start = config.horizontalPaddingDp, end = config.horizontalPaddingDp, top = 8.dp, bottom = 12.dp),
                color = config.textColor, fontSize = (config.fontSize + 6).sp, fontWeight = FontWeight.Bold, fontFamily = config.fontFamily
            )
            // The rating line appears only when it is enabled and at least one person has rated.
            if (config.showArticleRating && rating != null && rating.scoreNum > 0) {
                // The score is shown with one decimal, followed by the number of raters.
                Text("评分 ${"%.1f".format(rating.score)}（${rating.scoreNum}人）", modifier = Modifier.padding(horizontal = config.horizontalPaddingDp),
                    color = config.textColor.copy(alpha = 0.5f), fontSize = 12.sp)
            }
        }
        // While simulated selection is active, the user's range is drawn in a fixed blue;
        // otherwise the TTS highlight is drawn in its own color. onComment adds globalDpIdxOffset
        // so dp actions get the chapter-wide paragraph index. paragraphIndexOf counts the newlines
        // before the clamped offset. A continuation page has zero indented lines because its first
        // paragraph began on the previous page.
        CanvasSelectableTextWithToolbar(
            text = annotated,
            style = buildReaderTextStyle(config).copy(color = config.articleTextColor),
            modifier = Modifier
                .padding(horizontal = config.horizontalPaddingDp)
                .onGloballyPositioned { onOffsetChanged?.invoke(it.positionInWindow()) },
            selectable = simSelectionActive,
            selection = if (simSelectionActive) selectionRange else highlight,
            onSelectionChange = onRangeChange,
            onOffsetChange = onBlankTap,
            onTouchEnd = { if (!simSelectionActive) onDismissSelection() },
            onCopy = onCopy,
            onReadFromHere = onReadAloud,
            onComment = { para -> onDpClick(globalDpIdxOffset + para) },
            onShare = onShare,
            paragraphIndexOf = { offset -> annotated.text.take(offset.coerceIn(0, annotated.text.length)).count { it == '\n' } },
            highlightColor = if (simSelectionActive) Color(0xFF4A90D9).copy(alpha = 0.3f) else ttsHighlightColor,
            limitHeight = true,
            readerStyle = config.toCanvasReaderStyle(density.density),
            textColorStyle = config.textColorStyle,
            indentLines = if (isContinuation) 0 else 1,
            showDpBadges = config.showDpIcon,
            onLayoutReady = { layout -> onLayoutReady?.invoke(layout, annotated) }
        )
    }
}

/** The dp index of the paragraph badge at [offset] of [layout], or null when no badge is there. */
internal fun checkDpHit(offset: Offset, layout: CanvasReaderLayout, annotated: AnnotatedString): Int? =
    layout.dpBadges.firstOrNull { it.rect.inflate(10f).contains(offset) }?.dpIndex

/** The chapter on screen as TTS reads it, or null when no chapter is loaded. */
fun buildReaderTtsArticleForTts(viewModel: ReaderViewModel, bookId: Int): ReaderTtsArticle? =
    buildReaderTtsArticle(viewModel.articleData, viewModel.cleanedText, viewModel.bookTitle, viewModel.nextArticleId, viewModel.nextArticleTitle, bookId)

/** [buildReaderTtsArticleForTts] from the chapter's values, for every reader version's view model. */
internal fun buildReaderTtsArticle(article: ArticleData?, cleanedText: String, bookTitle: String, nextArticleId: Int, nextArticleTitle: String, bookId: Int): ReaderTtsArticle? {
    // A local text has no positive article id, so it gets no TTS article.
    if (article == null || article.articleId <= 0) return null
    // Before pagination has set cleanedText, the raw chapter content is cleaned here instead, and
    // a null cover becomes an empty string.
    return ReaderTtsArticle(
        bookId = bookId,
        articleId = article.articleId.toInt(),
        articleTitle = article.articleTitle,
        articleContent = cleanedText.ifBlank { cleanText(article.articleContent) },
        bookTitle = bookTitle,
        authorName = article.authorName,
        bookCover = article.bookCover ?: "",
        nextArticleId = nextArticleId,
        nextArticleTitle = nextArticleTitle
    )
}

/**
 * Listening, in every reader version, turns to the next chapter at a chapter's end through [navigate]
 * and goes on reading it once [ttsArticle] has the chapter [articleId] loaded, then hands on that chapter's next.
 */
@Composable
internal fun ReaderTtsAutoNext(viewModel: Any, articleId: Long?, navigate: (Int) -> Unit, ttsArticle: () -> ReaderTtsArticle?) {
    // The context is read during composition because the LaunchedEffect block below cannot read
    // composition locals.
    val context = LocalContext.current
    // The callback is installed per view model and cleared on dispose, so the controller keeps no
    // reference to this screen's navigate lambda after the screen leaves composition.
    DisposableEffect(viewModel) {
        ReaderTtsController.onAutoNextRequested = { nextId, _ -> navigate(nextId) }
        onDispose { ReaderTtsController.onAutoNextRequested = null }
    }
    // This reruns on each chapter change. If the new chapter is not yet loaded, ttsArticle() is
    // null and the controller is not told.
    LaunchedEffect(articleId) {
        ttsArticle()?.let { ReaderTtsController.onAutoNextChapterLoaded(context, it) }
        // The chapter's own next is known once get_next_article answers: the chapter being listened to takes it
        snapshotFlow { ttsArticle()?.let { Triple(it.articleId, it.nextArticleId, it.nextArticleTitle) } }.collect { next ->
            if (next != null && next.first == ReaderTtsController.currentArticle?.articleId) ReaderTtsController.updateNextChapterInfo(next.second, next.third)
        }
    }
}

/**
 * A reader menu's 分享: a book's chapter becomes the novel share flow's draft (a chat share); a local
 * text (no book id) goes to the system share, and null comes back.
 */
internal fun shareReaderChapter(context: Context, bookId: Int, bookTitle: String, coverUrl: String, author: String, article: ArticleData?): MessagesNovelShareDraft? {
    // A local text (bookId <= 0) is shared as 《book title》 plus the chapter title through the
    // system share, and the null return keeps the caller from opening the chat flow.
    if (bookId <= 0) {
        shareReaderSelection(context, "《$bookTitle》${article?.articleTitle ?: ""}")
        return null
    }
    // With a null article, the draft carries a null articleId and an empty chapter title.
    return MessagesNovelShareDraft(
        bookId = bookId,
        bookName = bookTitle,
        coverUrl = coverUrl,
        author = author,
        articleId = article?.articleId?.toInt(),
        articleTitle = article?.articleTitle.orEmpty()
    )
}

/** A reader menu's 反馈: the feedback page, with the chapter's book, title and reading progress. */
internal fun openReaderFeedback(nav: AppNavigator, bookId: Int, bookTitle: String, article: ArticleData, progress: Float) {
    // The progress is truncated to a whole percent, so 42.7 becomes "42%".
    nav.push(ProblemFeedbackRoute("reader", "reader_menu", bookId, article.articleId.toInt(), bookTitle, article.articleTitle, "${progress.toInt()}%"))
}

/** The paragraph of the page (0-based) that holds [selStart] of the page's annotated text. */
fun paragraphIndexInPageAnnot(annText: String, selStart: Int, paraTexts: List<String>): Int =
    annText.take(selStart.coerceIn(0, annText.length)).count { it == '\n' }.coerceIn(0, (paraTexts.size - 1).coerceAtLeast(0))

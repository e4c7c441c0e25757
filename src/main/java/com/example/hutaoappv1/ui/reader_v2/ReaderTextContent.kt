/*
 * Renders the pieces of a reader v2 page by handing them to shared builders and to reader v1 and
 * v3 composables. ReaderTextContent turns a page's raw text into an annotated string and lays it
 * out at the page's pixel width. That string goes to the selectable text, whose paragraph mapping
 * adds globalDpIdxOffset, so a paragraph count within the page becomes a chapter-wide dp index.
 * RatingPageContent and buildReaderTtsArticleForTts read the ReaderViewModel's chapter fields and
 * pass them unchanged to reader v3's ChapterEndPage and TTS builder.
 */
package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import com.example.hutaoappv1.data.model.ArticleRating
import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.tts.ReaderTtsArticle
import com.example.hutaoappv1.ui.reader.FirstPageHeader
import com.example.hutaoappv1.ui.reader_v3.ChapterEndPage
import com.example.hutaoappv1.ui.reader_v3.buildReaderTtsArticle
import com.example.hutaoappv1.ui.reader_v3.comment.CommentViewModel

/**
 * The text of one page in simulation mode: the chapter header (reader v1's FirstPageHeader) on the
 * chapter's first page, then the page's paragraphs with dp marks, the TTS highlight and the selection
 * toolbar; the current page hands its layout and text origin up for the dp hit test.
 */
@Composable
fun ReaderTextContent(
    text: String,
    config: ReaderConfig,
    isContinuation: Boolean,
    isLastParagraphContinued: Boolean,
    isChapterFirstPage: Boolean,
    articleTitle: String,
    articleRating: ArticleRating?,
    dpStatsMap: Map<Int, Int>,
    globalDpIdxOffset: Int,
    highlightedDpRange: IntRange?,
    highlightColor: Color,
    isSelecting: Boolean,
    selectionRange: SelectionRange?,
    onSelectionChange: (SelectionRange) -> Unit,
    onSentenceSelect: (Int) -> Unit,
    onDismissSelection: () -> Unit,
    onCopy: (String) -> Unit,
    onListen: () -> Unit,
    onDpClick: (Int) -> Unit,
    onShare: () -> Unit,
    onLayout: ((TextLayoutResult, AnnotatedString) -> Unit)?,
    onTextOrigin: ((Offset) -> Unit)?,
    widthPx: Int
) {
    // The same annotated string is both displayed and passed to onLayout, so the parent's hit test
    // works on exactly the text that was laid out.
    val annotated = buildReaderAnnotatedString(
        text, config, isContinuation, isLastParagraphContinued, dpStatsMap, globalDpIdxOffset, highlightedDpRange, highlightColor
    )
    // A positive widthPx is converted to dp, so the text wraps at the given page width. For
    // example, 1080 px at density 2.75 gives about 392.7.dp. A width of 0 or less means no width
    // is known yet, and the column then fills the available width.
    val width = if (widthPx > 0) Modifier.width(with(LocalDensity.current) { widthPx.toDp() }) else Modifier.fillMaxWidth()
    // The padding is applied inside that width, so the text area is the width minus twice
    // horizontalPaddingDp.
    Column(width.padding(horizontal = config.horizontalPaddingDp)) {
        // The header appears only on the chapter's first page and only for a non-blank title, so
        // later pages and untitled chapters start straight with text.
        if (isChapterFirstPage && articleTitle.isNotBlank()) {
            FirstPageHeader(articleTitle, articleRating, config.textColor, config.fontSize, config.fontFamily)
        }
        // The text origin is reported in window coordinates on every layout pass, and only when
        // onTextOrigin is set. For offsetToParagraph, the offset is first clamped to the text
        // length. Example: offset 9 in "ab\n\ncd\nef…" takes "ab\n\ncd\nef", which holds two
        // newline runs, so with globalDpIdxOffset 5 the result is 7.
        SelectableTextWithToolbar(
            text = annotated,
            style = buildReaderTextStyle(config).copy(color = config.articleTextColor),
            modifier = Modifier.onGloballyPositioned { onTextOrigin?.invoke(it.positionInWindow()) },
            isSelectionActive = isSelecting,
            range = selectionRange,
            onSelectionChange = onSelectionChange,
            onLongPress = onSentenceSelect,
            onTapActive = onDismissSelection,
            onCopy = onCopy,
            onStartReading = onListen,
            onNote = onDpClick,
            onShare = onShare,
            // A paragraph break is a run of newlines (1 + the spacing lines), so runs are counted
            offsetToParagraph = { offset -> globalDpIdxOffset + Regex("\n+").findAll(annotated.text.take(offset.coerceIn(0, annotated.text.length))).count() },
            onTextLayout = { layout -> onLayout?.invoke(layout, annotated) }
        )
    }
}

/** The chapter-end page (reader v3's) over the v2 view model and the chapter comments. */
@Composable
fun RatingPageContent(
    viewModel: ReaderViewModel,
    config: ReaderConfig,
    commentVm: CommentViewModel,
    bitmap: ImageBitmap?,
    onPrevChapter: () -> Unit,
    onOpenChapterList: () -> Unit,
    onNextChapter: () -> Unit,
    onWriteComment: () -> Unit,
    onViewAllComments: () -> Unit,
    sharedUserScore: MutableState<Float> = remember(viewModel.userScore) { mutableStateOf(viewModel.userScore ?: 0f) }
) = ChapterEndPage(
    viewModel.articleData?.articleRating, viewModel.userScore, viewModel.hasPrevChapter, viewModel.hasNextChapter, viewModel::submitRating,
    config, commentVm, bitmap, onPrevChapter, onOpenChapterList, onNextChapter, onWriteComment, onViewAllComments, sharedUserScore
)

/** The chapter on screen as TTS reads it, or null when no chapter is loaded. */
fun buildReaderTtsArticleForTts(viewModel: ReaderViewModel, bookId: Int): ReaderTtsArticle? =
    buildReaderTtsArticle(viewModel.articleData, viewModel.cleanedText, viewModel.bookTitle, viewModel.nextArticleId, viewModel.nextArticleTitle, bookId)

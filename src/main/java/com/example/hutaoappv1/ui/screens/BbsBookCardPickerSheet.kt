/*
 * Drives a two-step bottom sheet for picking a book card. A tab chooses reading history or the
 * bookshelf, and the first page of that source becomes a list of candidates. Picking a candidate
 * loads its chapters, and picking a chapter hands a payload to onInsert. All state lives in
 * remember slots of the sheet. Two effects, keyed on the selected tab and on the selected book, do
 * the loading, and each sets its list to null first so the spinner shows while it runs. The row
 * composables draw one candidate or one chapter, highlighted when it is the selected one.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.hutaoappv1.data.model.ChapterInfo
import com.example.hutaoappv1.ui.theme.LocalAppColors

/**
 * The book-card picker: a book from reading history or the bookshelf, then one of its chapters
 * (get_book.php); the chosen chapter goes to [onInsert] as a book card.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BbsBookCardPickerSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    onInsert: (BbsBookCardInsertPayload) -> Unit
) {
    // Returning before any remember call means a hidden sheet drops all its state, so each
    // reopening starts again on the history tab at the book step with nothing selected.
    if (!visible) return
    val colors = LocalAppColors.current
    val parseViewModel: ParseViewModel = viewModel()
    val selectedTab = remember { mutableStateOf(BbsBookCardSourceTab.HISTORY) }
    val selectedBook = remember { mutableStateOf<BbsBookCardCandidate?>(null) }
    // The step is nullable, and the chapter step only counts together with a selected book; see
    // pickChapter below.
    val currentStep = remember { mutableStateOf<BbsBookCardPickerStep?>(BbsBookCardPickerStep.PICK_BOOK) }
    // Null means loading and an empty list means nothing to show; the body below chooses between
    // spinner, message and list by this.
    val books = remember { mutableStateOf<List<BbsBookCardCandidate>?>(null) }
    val chapters = remember { mutableStateOf<List<ChapterInfo>?>(null) }
    val selectedBookCoverUrl = remember { mutableStateOf("") }

    // Runs on first composition and again on every tab switch, and only page 1 of each source is
    // fetched. A failed fetch gives null, which orEmpty turns into an empty list, so the empty
    // message shows instead of an endless spinner.
    LaunchedEffect(selectedTab.value) {
        books.value = null
        // distinctBy keeps the first entry per bookId. If history lists book 7 twice, at chapter
        // 15 and then at chapter 12, only the chapter-15 candidate stays, and its articleId
        // becomes effectiveArticleId.
        books.value = when (selectedTab.value) {
            BbsBookCardSourceTab.HISTORY -> fetchHistoryPage(1)?.list.orEmpty().map {
                BbsBookCardCandidate(it.bookId.toLong(), it.bookTitle, it.bookCover, it.authorName, it.articleTitle, it.articleId.toLong())
            }
            BbsBookCardSourceTab.BOOKSHELF -> fetchBookshelfPage(1)?.list.orEmpty().map {
                BbsBookCardCandidate(it.bookId.toLong(), it.bookTitle, it.bookCover, it.authorName, it.articleTitle, it.articleId.toLong())
            }
        }.distinctBy { it.bookId }
    }
    // Keyed on the candidate value itself. Setting an equal data-class value again after going
    // back does not restart the effect, so the loaded chapters are reused. A null selection does
    // nothing.
    LaunchedEffect(selectedBook.value) {
        val book = selectedBook.value ?: return@LaunchedEffect
        chapters.value = null
        val detail = parseViewModel.fetchBookDetail(book.bookId)
        // The detail's cover wins unless it is missing or blank, in which case the candidate's
        // cover is used. This URL is what the chapter rows receive for the card.
        selectedBookCoverUrl.value = detail?.bookCover?.ifBlank { null } ?: book.coverUrl
        // A missing detail or a book without chapters gives an empty list, which shows the
        // no-chapters message; otherwise the chapters are ordered by ChapterArticleSortComparator.
        chapters.value = detail?.chapters.orEmpty().sortedWith(ChapterArticleSortComparator())
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.surface
    ) {
        // A fixed height keeps the sheet the same size whether the spinner, the empty text or a
        // list is showing.
        Column(Modifier.fillMaxWidth().height(520.dp).navigationBarsPadding().padding(horizontal = 16.dp)) {
            val book = selectedBook.value
            // Both conditions are needed, because the book!! calls in the title and in the chapter
            // list rely on book being non-null whenever pickChapter is true.
            val pickChapter = currentStep.value == BbsBookCardPickerStep.PICK_CHAPTER && book != null
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (pickChapter) {
                    // Going back only changes the step; the selected book and its loaded chapters
                    // stay in state.
                    TextButton(onClick = { currentStep.value = BbsBookCardPickerStep.PICK_BOOK }) { Text("上一步", color = colors.textSecondary, fontSize = 13.sp) }
                }
                Text(
                    text = if (pickChapter) "选择章节：${book!!.bookTitle}" else "选择书籍",
                    color = colors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = onDismiss) { Text("取消", color = colors.textSecondary, fontSize = 13.sp) }
            }
            if (!pickChapter) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // There is one button per enum entry, and tapping one changes selectedTab,
                    // which restarts the loading effect.
                    BbsBookCardSourceTab.entries.forEach { tab ->
                        BbsPostCardTabButton(label = tab.label, selected = selectedTab.value == tab, onClick = { selectedTab.value = tab })
                    }
                }
                Spacer(Modifier.height(6.dp))
            }
            // Typed as List<Any> so one null, empty or list chain serves both steps; the item
            // content builders receive the list in that form.
            val list: List<Any>? = if (pickChapter) chapters.value else books.value
            when {
                list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = colors.buttonPrimary, strokeWidth = 2.2.dp)
                }
                list.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(if (pickChapter) "这本书还没有章节" else "暂无书籍", color = colors.textHint, fontSize = 13.sp)
                }
                pickChapter -> LazyColumn(Modifier.fillMaxSize()) {
                    // The chapter rows get onInsert, the resolved cover URL and onDismiss,
                    // together with the book whose effectiveArticleId marks the current chapter.
                    val content = BbsBookCardChapterItemContent(list, book!!, onInsert, selectedBookCoverUrl.value, onDismiss)
                    items(list.size) { index -> content(this, index) }
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // The book rows get the selectedBook and currentStep states, which are the
                    // only way a tap here moves the sheet to the chapter step.
                    val content = BbsBookCardSourceItemContent(list, selectedBook, currentStep)
                    items(list.size) { index -> content(this, index) }
                }
            }
        }
    }
}

/** A book of the source list: cover, title, author and the chapter the user is at. */
@Composable
internal fun BbsBookCardSourceRow(item: BbsBookCardCandidate, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // For a blank URL both the cover and its gap are skipped, so the text then starts at the
        // row's left edge.
        if (item.coverUrl.isNotBlank()) {
            AsyncImage(
                model = item.coverUrl,
                contentDescription = item.bookTitle,
                modifier = Modifier.size(40.dp, 54.dp).clip(RoundedCornerShape(6.dp)).background(colors.card),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(item.bookTitle, color = if (selected) colors.buttonPrimary else colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank parts are dropped before joining. Author A with chapter C gives "A · C",
            // author A with no chapter gives just "A", and with both blank no second line is
            // drawn.
            val sub = listOf(item.authorName, item.articleTitle).filter { it.isNotBlank() }.joinToString(" · ")
            if (sub.isNotEmpty()) Text(sub, color = colors.textHint, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A chapter of the chosen book; the one the user is at is marked. */
@Composable
internal fun BbsBookCardChapterRow(chapter: ChapterInfo, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A chapter with a blank title is labelled from its articleSort number instead.
        Text(
            chapter.articleTitle.ifBlank { "第${chapter.articleSort}章" },
            color = if (selected) colors.buttonPrimary else colors.textPrimary,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        // The extra marker appears only on the selected row, beside its highlighted title.
        if (selected) Text("读到这里", color = colors.buttonPrimary, fontSize = 12.sp)
    }
}

/*
 * Loads one book's detail through ParseViewModel and shows, in order of precedence, a spinner, a
 * login or retry prompt, or the book's info above its chapter list. Loading is driven by a
 * LaunchedEffect keyed on the book id and a reload counter, so the retry and refresh-chapters
 * actions re-fetch simply by incrementing that counter. The bookshelf toggle runs
 * toggleBookshelfResult on the IO dispatcher and applies the returned state only on success. Both
 * action buttons share one busy flag and one notice line. ChapterItem draws a single clickable
 * table-of-contents row.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.hutaoappv1.data.model.BookDetail
import com.example.hutaoappv1.data.model.ChapterInfo
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.ui.theme.LocalAppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Book detail: the book's info (get_book.php), its chapters in article_sort order, refresh chapters,
 * add to or remove from the bookshelf, and a tap on a chapter opens the reader.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookDetailScreen(
    bookId: Long,
    onBack: () -> Unit,
    onNavigateToReader: (bookId: Int, articleId: Int, bookTitle: String) -> Unit,
    onNavigateToLogin: () -> Unit = {},
    onNavigateToBookPosts: (bookId: Long, bookTitle: String) -> Unit = { _, _ -> },
    parseViewModel: ParseViewModel = viewModel()
) {
    val colors = LocalAppColors.current
    val scope = rememberCoroutineScope()
    // Every piece of state is keyed on bookId, so opening another book resets the detail, busy
    // flag and notice instead of carrying over the previous book's values.
    var detail by remember(bookId) { mutableStateOf<BookDetail?>(null) }
    var loading by remember(bookId) { mutableStateOf(true) }
    // This counter is a key of the LaunchedEffect below, so incrementing it is the only way the
    // screen re-fetches the same book.
    var reload by remember(bookId) { mutableIntStateOf(0) }
    var busy by remember(bookId) { mutableStateOf(false) }
    var notice by remember(bookId) { mutableStateOf<String?>(null) }
    // Held as a MutableState object rather than a delegated var because the object itself is
    // handed to toggleBookshelfResult.
    val isInBookshelf = remember(bookId) { mutableStateOf(false) }
    // The effect restarts whenever bookId or reload changes, and Compose cancels a fetch that is
    // still running when that happens.
    LaunchedEffect(bookId, reload) {
        loading = true
        detail = parseViewModel.fetchBookDetail(bookId)
        // The shelf flag is updated only when a detail arrives; a failed fetch keeps the previous
        // value. Only the value 1 counts as on the shelf.
        detail?.let { isInBookshelf.value = it.isInBookshelf == 1 }
        // loading is cleared even when the fetch returned null, which lets the when below fall
        // through to the failure branch.
        loading = false
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(detail?.bookTitle ?: "书籍详情", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                }
            )
        }
    ) { padding ->
        val book = detail
        Box(Modifier.fillMaxSize().padding(padding)) {
            // loading is checked first, so during a reload the spinner hides the stale detail that
            // is still held.
            when {
                loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                book == null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    // A null detail while logged out is shown as a login prompt; while logged in
                    // it is a load failure, and retry bumps reload.
                    if (!UserSession.isLoggedIn) {
                        Text("登录后查看书籍详情", color = colors.textSecondary)
                        Button(onClick = onNavigateToLogin) { Text("去登录") }
                    } else {
                        Text("加载失败", color = colors.textSecondary)
                        Button(onClick = { reload++ }) { Text("重试") }
                    }
                }
                else -> {
                    // Re-sorted only when a new BookDetail instance arrives. The sorted list feeds
                    // the start button, the shelf call, the count and the rows.
                    val chapters = remember(book) { book.chapters.sortedWith(ChapterArticleSortComparator()) }
                    LazyColumn(Modifier.fillMaxSize()) {
                        item {
                            Column(Modifier.padding(20.dp)) {
                                Text(book.bookTitle, color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                                // Blank parts are dropped before joining, so an empty status
                                // yields e.g. "author · 12章". The chapter-count part is never
                                // blank.
                                Text(
                                    listOf(book.authorName, book.sucstatus, "${book.articleNum}章").filter { it.isNotBlank() }.joinToString(" · "),
                                    color = colors.textSecondary, fontSize = 13.sp
                                )
                                if (book.categories.isNotEmpty()) {
                                    Text(book.categories.joinToString(" "), color = colors.textHint, fontSize = 12.sp)
                                }
                                if (book.bookAbstract.isNotBlank()) {
                                    Text(book.bookAbstract, color = colors.textSecondary, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
                                }
                                Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    // The start button appears only when there is at least one
                                    // chapter, and it opens the first chapter in sorted order. The
                                    // Long ids are narrowed to Int for the reader.
                                    chapters.firstOrNull()?.let { first ->
                                        Button(onClick = { onNavigateToReader(book.bookId.toInt(), first.articleId.toInt(), book.bookTitle) }) {
                                            Text("开始阅读")
                                        }
                                    }
                                    // busy is set synchronously before the coroutine starts, which
                                    // disables both buttons and blocks a second tap.
                                    OutlinedButton(enabled = !busy, onClick = {
                                        busy = true
                                        scope.launch {
                                            // Operation 2 removes the book and 1 adds it, chosen
                                            // from the current shelf state.
                                            val operate = if (isInBookshelf.value) 2 else 1
                                            val (ok, message, next) = withContext(Dispatchers.IO) {
                                                // The first sorted chapter's articleId is sent, or 0
                                                // when the book has no chapters.
                                                toggleBookshelfResult(book.bookId, chapters.firstOrNull()?.articleId?.toInt() ?: 0, operate, isInBookshelf)
                                            }
                                            // The shelf state changes only when ok is true, but
                                            // the message is shown in either case.
                                            if (ok) isInBookshelf.value = next
                                            busy = false
                                            notice = message
                                        }
                                    }) { Text(if (isInBookshelf.value) "移出书架" else "加入书架") }
                                    OutlinedButton(enabled = !busy, onClick = {
                                        busy = true
                                        scope.launch {
                                            // A null result shows "刷新失败". A positive count
                                            // re-fetches the detail: for example (message, 3)
                                            // shows the message and reloads, while (message, 0)
                                            // only shows the message.
                                            val result = parseViewModel.refreshChapters(book.bookId)
                                            busy = false
                                            notice = result?.first ?: "刷新失败"
                                            if ((result?.second ?: 0) > 0) reload++
                                        }
                                    }) { Text("刷新章节") }
                                }
                                // The notice stays visible until the next action replaces it.
                                notice?.let { Text(it, color = colors.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
                                // The book's posts in the book circle (BookCircleBookPostsScreen).
                                TextButton(onClick = { onNavigateToBookPosts(book.bookId, book.bookTitle) }) { Text("书圈讨论") }
                                Text("目录（${chapters.size}章）", color = colors.textPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp))
                            }
                        }
                        // The same sorted list is passed both as the items and as
                        // filteredChapters, and rows are keyed by articleId.
                        bookDetailChapterItems(
                            items = chapters,
                            key = { _, chapter -> chapter.articleId },
                            onNavigateToReader = onNavigateToReader,
                            detail = book,
                            filteredChapters = chapters,
                            colors = colors
                        )
                    }
                }
            }
        }
    }
}

/** One row of the table of contents. */
@Composable
internal fun ChapterItem(chapter: ChapterInfo, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    // The title is limited to one ellipsized line, and the whole padded, full-width row is the tap
    // target.
    Text(
        chapter.articleTitle,
        color = colors.textPrimary,
        fontSize = 15.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp)
    )
}

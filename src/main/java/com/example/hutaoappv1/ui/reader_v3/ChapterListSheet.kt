/*
 * Draws the reader's chapter list as a bottom sheet over a dimmed full-screen scrim. Book info,
 * theme and the loading and refreshing flags come from ReaderViewModel, while the search text,
 * sort direction and refresh-dialog visibility are local Compose state. The full chapter list is
 * filtered by title and optionally reversed into displayChapters, which feeds a LazyColumn, and a
 * LaunchedEffect scrolls to the current chapter when the list or the direction changes. Tapping a
 * row calls viewModel.skipToChapter, then onSelectChapter, then onDismiss, in that order. A
 * refresh must be confirmed in a dialog before viewModel.refreshChapters runs, and its message is
 * shown as a Toast.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.data.model.ReaderTheme

/**
 * currentArticleId picks the highlighted row and the auto-scroll target. onSelectChapter receives
 * the article id and that chapter's index in the full, unfiltered and unreversed list. onInfoClick
 * defaults to a no-op, so the info button does nothing unless a caller supplies one.
 */
@Composable
fun ChapterListSheet(
    viewModel: ReaderViewModel,
    currentArticleId: Int,
    onDismiss: () -> Unit,
    onInfoClick: () -> Unit = {},
    onSelectChapter: (Int, Int) -> Unit
) {
    // The context is captured during composition because the Toast is shown later from the
    // refreshChapters callback, which runs outside composition where LocalContext cannot be read.
    val context = LocalContext.current

    // Each color is picked per recomposition: NIGHT gets dark values and every other theme gets
    // the light set.
    val readerThemeEnum = viewModel.config.theme
    val sheetBg = if (readerThemeEnum == ReaderTheme.NIGHT) Color(0xFF1E1E1E) else Color.White
    val textPrimary = if (readerThemeEnum == ReaderTheme.NIGHT) Color(0xFFDDDDDD) else Color(0xFF333333)
    val textSecondary = if (readerThemeEnum == ReaderTheme.NIGHT) Color(0xFF888888) else Color(0xFF999999)
    // The accent is the same in both themes and marks the current row, the cursor, the spinners
    // and the confirm button.
    val accentColor = Color(0xFFE74C3C)
    val dividerColor = if (readerThemeEnum == ReaderTheme.NIGHT) Color(0xFF333333) else Color(0xFFF0F0F0)
    val searchBg = if (readerThemeEnum == ReaderTheme.NIGHT) Color(0xFF2A2A2A) else Color(0xFFF5F5F5)

    // bookInfo can be null, for example before it has loaded. Chapters then fall back to an empty
    // list and the title to viewModel.bookTitle, so the sheet still renders.
    val info = viewModel.bookInfo
    val chapters = info?.chapters ?: emptyList()
    val bookTitle = info?.bookName ?: viewModel.bookTitle
    // The list state is remembered so the scroll position survives recomposition. The
    // LaunchedEffect below and the LazyColumn share it, which is how the effect moves the visible
    // list.
    val listState = rememberLazyListState()

    // 搜索与排序状态
    var isReverseOrder by remember { mutableStateOf(false) }
    // These use remember, not rememberSaveable, so the query and sort direction reset whenever the
    // sheet leaves composition and is shown again.
    var searchQuery by remember { mutableStateOf("") }

    // 刷新确认对话框状态
    var showRefreshDialog by remember { mutableStateOf(false) }

    // 根据搜索词和正逆序过滤
    val displayChapters by remember(chapters, isReverseOrder, searchQuery) {
        // The remember keys already cover all three inputs, so the list is rebuilt whenever any of
        // them changes. For example, with chapters A "第一章 开始", B "第二章 相遇" and C "第三章 开始", the
        // query "开始" in reverse order gives [C, A]. A query of only spaces is blank, so it shows
        // the whole list unfiltered.
        derivedStateOf {
            val filtered = if (searchQuery.isNotBlank()) {
                chapters.filter { it.articleTitle.contains(searchQuery, ignoreCase = true) }
            } else {
                chapters
            }
            if (isReverseOrder) filtered.reversed() else filtered
        }
    }

    // 自动滚动到当前章节（仅在非搜索/初始时）
    LaunchedEffect(chapters, isReverseOrder) {
        // searchQuery is read here but is not an effect key, so typing never re-triggers the
        // scroll, and toggling the order while a search is active skips it. Example: with 100
        // chapters and the current one at index 9, reverse order scrolls to index 90. If
        // currentArticleId is not in the list, indexOfFirst returns -1 and nothing scrolls.
        if (chapters.isNotEmpty() && searchQuery.isBlank()) {
            val list = if (isReverseOrder) chapters.reversed() else chapters
            val idx = list.indexOfFirst { it.articleId == currentArticleId }
            if (idx >= 0) {
                listState.scrollToItem(idx)
            }
        }
    }

    // 刷新确认对话框
    if (showRefreshDialog) {
        // Confirm hides the dialog before starting the refresh. The callback's success flag is
        // ignored, and the message is toasted for both outcomes.
        AlertDialog(
            onDismissRequest = { showRefreshDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showRefreshDialog = false
                    viewModel.refreshChapters { success, msg ->
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    }
                }) {
                    Text("确认刷新", color = accentColor)
                }
            },
            dismissButton = {
                TextButton(onClick = { showRefreshDialog = false }) {
                    Text("取消", color = textSecondary)
                }
            },
            title = { Text("刷新目录") },
            text = { Text("确定重新获取章节目录？") }
        )
    }

    // The full-screen scrim dims the reader and dismisses the sheet on any tap outside the panel.
    // A null indication means these taps draw no ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { onDismiss() },
        contentAlignment = Alignment.TopStart
    ) {
        // The panel takes the bottom 75% of the screen. Its empty clickable consumes taps inside
        // it, so they do not fall through to the scrim and close the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.75f)
                .align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(sheetBg)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { }
        ) {
            // === 头部 ===
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 14.dp, end = 8.dp, bottom = 8.dp)
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // 书名 + 副标题
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = bookTitle,
                            color = textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        // Example subtitles: author "张三" with 120 chapters gives "张三 · 共120章". No
                        // author with a count of 0 gives an empty string, and then the subtitle
                        // Text is omitted. When info is null the count falls back to
                        // chapters.size, which is 0 because chapters is empty too.
                        val authorName = info?.authorName ?: ""
                        val chapterCount = info?.articleCount ?: chapters.size
                        val subtitleText = buildString {
                            if (authorName.isNotBlank()) append(authorName)
                            if (chapterCount > 0) {
                                // isNotBlank() here is called on the StringBuilder, so the
                                // separator is added only when an author name was appended first.
                                if (isNotBlank()) append(" · ")
                                append("共${chapterCount}章")
                            }
                        }
                        if (subtitleText.isNotBlank()) {
                            Text(
                                text = subtitleText,
                                color = textSecondary,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    // The info action is left entirely to the caller, and the sheet itself stays
                    // open.
                    IconButton(onClick = onInfoClick) {
                        Icon(
                            Icons.Filled.Info,
                            contentDescription = "详情",
                            modifier = Modifier.size(21.dp),
                            tint = textPrimary
                        )
                    }
                    IconButton(onClick = onDismiss) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = "关闭",
                            modifier = Modifier.size(22.dp),
                            tint = textPrimary
                        )
                    }
                }
            }

            HorizontalDivider(thickness = 0.5.dp, color = dividerColor)

            // === 工具栏 ===
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 搜索框
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(36.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(searchBg)
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.Search,
                            contentDescription = "搜索",
                            modifier = Modifier.size(16.dp),
                            tint = textSecondary
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Box(
                            modifier = Modifier.weight(1f)
                        ) {
                            // The placeholder sits beneath the text field in the same Box and
                            // disappears as soon as the query has any character, including a
                            // space.
                            if (searchQuery.isEmpty()) {
                                Text(
                                    text = "搜索章节...",
                                    color = textSecondary,
                                    fontSize = 13.sp
                                )
                            }
                            // Every keystroke writes searchQuery, which re-keys the filtered list.
                            // singleLine keeps the field at one line inside the 36dp box.
                            BasicTextField(
                                value = searchQuery,
                                onValueChange = { searchQuery = it },
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = TextStyle(
                                    color = textPrimary,
                                    fontSize = 13.sp
                                ),
                                singleLine = true,
                                cursorBrush = SolidColor(accentColor)
                            )
                        }
                        // The clear icon shows for any non-empty query. That includes a
                        // spaces-only query, which leaves the list unfiltered.
                        if (searchQuery.isNotEmpty()) {
                            Icon(
                                Icons.Filled.Close,
                                contentDescription = "清除",
                                modifier = Modifier
                                    .size(16.dp)
                                    .clickable { searchQuery = "" },
                                tint = textSecondary
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.width(4.dp))

                // 正逆序切换
                IconButton(onClick = { isReverseOrder = !isReverseOrder }) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The content description names the order a tap switches to: "倒序" while in
                        // normal order and "正序" while reversed.
                        Icon(
                            Icons.Filled.SwapVert,
                            contentDescription = if (isReverseOrder) "正序" else "倒序",
                            modifier = Modifier.size(20.dp),
                            tint = textPrimary
                        )
                    }
                }

                // 刷新按钮
                if (viewModel.isRefreshingChapters) {
                    // While a refresh runs, the spinner replaces the refresh button, so no second
                    // refresh can be requested until the flag clears. The spacer keeps a trailing
                    // gap similar to the button's.
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = accentColor,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                } else {
                    IconButton(onClick = { showRefreshDialog = true }) {
                        Icon(
                            Icons.Filled.Refresh,
                            contentDescription = "刷新",
                            modifier = Modifier.size(20.dp),
                            tint = textPrimary
                        )
                    }
                }
            }
            HorizontalDivider(thickness = 0.5.dp, color = dividerColor)

            // === 章节列表 ===
            if (viewModel.isLoadingBookInfo && chapters.isEmpty()) {
                // The loading spinner appears only while no chapters exist yet. During a reload
                // that already has chapters, the old list stays on screen.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        color = accentColor,
                        strokeWidth = 3.dp
                    )
                }
            } else if (chapters.isEmpty()) {
                // Nothing is loading and there are still no chapters, so the empty-contents
                // message is shown.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("暂无目录信息", color = textSecondary, fontSize = 14.sp)
                }
            } else if (displayChapters.isEmpty()) {
                // Chapters exist but the current search matched none of them.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("未找到匹配章节", color = textSecondary, fontSize = 14.sp)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState
                ) {
                    // Rows are keyed by articleId so Compose can keep item identity across
                    // filtering and reversal. Compose rejects duplicate keys, so the chapter list
                    // must not repeat an articleId.
                    itemsIndexed(
                        displayChapters,
                        key = { _, item -> item.articleId }
                    ) { index, chapter ->
                        val isCurrentChapter = chapter.articleId == currentArticleId
                        // The cache check gets the full list and the current id along with the
                        // row's chapter. A row is dimmed only when it is neither the current
                        // chapter nor cached complete.
                        val isCachedComplete = viewModel.isChapterCachedComplete(
                            chapter, chapters, currentArticleId
                        )
                        val isDimmed = !isCurrentChapter && !isCachedComplete
                        // Comparing with true treats a null purchase state the same as not
                        // purchased.
                        val isPurchased = viewModel.isChapterPurchased(chapter) == true
                        val isLocked = viewModel.isChapterLocked(chapter)

                        // realIndex maps a displayed row back to its position in the full chapter
                        // list, in reverse order and while a search filters the rows alike.
                        val doClick = {
                            val realIndex = chapters.indexOf(chapter)
                            viewModel.skipToChapter(chapter.articleId, realIndex)
                            onSelectChapter(chapter.articleId, realIndex)
                            onDismiss()
                        }

                        // The whole row, including the trailing icon area, is the tap target for
                        // selecting the chapter.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = doClick),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A fixed 16dp marker column keeps titles aligned, whether the row
                                // shows the current-chapter arrow or the dot.
                                Text(
                                    text = if (isCurrentChapter) "▶" else "·",
                                    color = if (isCurrentChapter) accentColor else textSecondary,
                                    fontSize = 10.sp,
                                    modifier = Modifier.width(16.dp)
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                // Long titles are cut to one line with an ellipsis. The weight
                                // lets the title shrink instead of pushing the trailing icon off
                                // the row.
                                Text(
                                    text = chapter.articleTitle,
                                    color = if (isDimmed) textSecondary else textPrimary,
                                    fontSize = 13.5.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            when {
                                // The lock check comes first, so a chapter that is both locked and
                                // purchased shows only the lock. A chapter that is neither shows
                                // no icon.
                                isLocked -> Icon(
                                    Icons.Filled.Lock, null,
                                    modifier = Modifier
                                        .padding(end = 16.dp)
                                        .size(14.dp),
                                    tint = textSecondary
                                )
                                isPurchased -> Icon(
                                    Icons.Filled.Check, null,
                                    modifier = Modifier
                                        .padding(end = 16.dp)
                                        .size(14.dp),
                                    tint = Color(0xFF52C41A)
                                )
                            }
                        }
                        // Each row is followed by a divider inset 16dp on both sides, including
                        // the last row, before the bottom spacer.
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            thickness = 0.5.dp,
                            color = dividerColor
                        )
                    }
                    // 底部间距
                    item { Spacer(modifier = Modifier.height(20.dp)) }
                }
            }
        }
    }
}

/** A chapter title for display: surrounding blanks trimmed and inner runs of blanks made one space. */
fun cleanChapterTitle(title: String): String = title.trim().replace(Regex("\\s+"), " ")

/*
 * Shows a bottom sheet over a dimmed backdrop that lists the chapters of the book held by the
 * ReaderViewModel, with a title header, a search field, an order toggle and a refresh action. The
 * chapter list comes from viewModel.bookInfo. Local remembered state holds the search query, the
 * sort order and the refresh-dialog flag, and these feed a derived list that the LazyColumn
 * renders. A LaunchedEffect scrolls the shared list state to the current chapter when the
 * unfiltered list or the order changes. Tapping a row reports the chapter's article id and its
 * index in the full ascending list, then closes the sheet.
 */
package com.example.hutaoappv1.ui.reader_v2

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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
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
 * currentArticleId drives both the highlighted row and the initial scroll position.
 * onSelectChapter always receives an index into the full, unfiltered, ascending chapter list,
 * never a position in the filtered or reversed list the user sees.
 */
@Composable
fun ChapterListSheet(
    viewModel: ReaderViewModel,
    currentArticleId: Int,
    onDismiss: () -> Unit,
    onShowDetail: () -> Unit = {},
    onSelectChapter: (articleId: Int, chapterIndex: Int) -> Unit
) {
    val context = LocalContext.current
    // Only the NIGHT theme gets the dark palette; every other ReaderTheme value falls through to
    // the light colors below.
    val isNight = viewModel.config.theme == ReaderTheme.NIGHT

    val backgroundColor = if (isNight) Color(0xFF1E1E1E) else Color.White
    val primaryTextColor = if (isNight) Color(0xFFDDDDDD) else Color(0xFF333333)
    val secondaryTextColor = if (isNight) Color(0xFF888888) else Color(0xFF999999)
    // The accent is the same in both palettes and is reused for the current chapter, the text
    // cursor, the spinners and the confirm button.
    val highlightColor = Color(0xFFE74C3C)
    val dividerColor = if (isNight) Color(0xFF333333) else Color(0xFFF0F0F0)
    val dialogContainerColor = if (isNight) Color(0xFF2A2A2A) else Color(0xFFF5F5F5)

    // A null bookInfo yields an empty list, which later selects either the loading spinner or the
    // empty-catalog message.
    val chapters = viewModel.bookInfo?.chapters ?: listOf()
    val bookInfo = viewModel.bookInfo
    // The scroll state is remembered outside the branches below, so the list keeps its position
    // when it is swapped out for a placeholder and shown again.
    val listState = rememberLazyListState()
    var isDescending by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var showRefreshDialog by remember { mutableStateOf(false) }

    // The keys rebuild the derived state whenever the chapters, the query or the order change. The
    // filter is a case-insensitive substring match on titles, and a blank query such as three
    // spaces keeps every chapter. Reversing returns a new list and leaves chapters untouched.
    val displayedChapters by remember(chapters, searchQuery, isDescending) {
        derivedStateOf {
            var list = chapters
            if (searchQuery.isNotBlank()) {
                list = list.filter { it.articleTitle.contains(searchQuery, ignoreCase = true) }
            }
            if (isDescending) list.reversed() else list
        }
    }

    // Scroll to the current chapter while the list is not filtered by a search
    LaunchedEffect(chapters, isDescending) {
        // searchQuery is read here but is not a key, so typing never re-scrolls. The index is
        // computed on the unfiltered list, which only matches LazyColumn positions while no search
        // is active, hence the blank check.
        if (chapters.isNotEmpty() && searchQuery.isBlank()) {
            val list = if (isDescending) chapters.reversed() else chapters
            // Example: with 100 chapters and the current one at index 9, ascending scrolls to 9
            // and descending scrolls to 90.
            val index = list.indexOfFirst { it.articleId == currentArticleId }
            // If the current article is not in the list, indexOfFirst returns -1 and no scroll
            // happens.
            if (index >= 0) listState.scrollToItem(index)
        }
    }

    // The dialog is composed independently of the sheet, so it shows on top whatever the list
    // state is.
    if (showRefreshDialog) {
        AlertDialog(
            onDismissRequest = { showRefreshDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showRefreshDialog = false
                    viewModel.refreshChapters { _, message ->
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    }
                }) {
                    Text("确认刷新", color = highlightColor)
                }
            },
            dismissButton = {
                TextButton(onClick = { showRefreshDialog = false }) {
                    Text("取消", color = secondaryTextColor)
                }
            },
            title = { Text("刷新目录") },
            text = { Text("确定要刷新目录吗？") }
        )
    }

    // 半透明黑色背景
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onDismiss() },
        contentAlignment = Alignment.TopStart
    ) {
        // 目录面板（底部）
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.75f)
                .align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(backgroundColor)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {} // 阻止点击穿透
        ) {
            // The end padding is smaller than the start padding because the trailing icon buttons
            // already carry their own touch padding.
            Column(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 8.dp, bottom = 8.dp)) {
                // 标题行
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        // When bookInfo is not loaded yet, the title falls back to the view
                        // model's bookTitle.
                        val name = bookInfo?.bookName ?: viewModel.bookTitle
                        Text(
                            text = name,
                            color = primaryTextColor,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        
                        // 元信息行（作者 · 共N章）
                        Spacer(modifier = Modifier.height(2.dp))
                        // Builds the "author · 共N章" line. With no author and 120 chapters it gives
                        // "共120章". With author "A" and a total of 0 it gives just "A".
                        val info = buildString {
                            val author = bookInfo?.authorName ?: ""
                            if (author.isNotBlank()) append(author)
                            // The article count comes from bookInfo when present; otherwise it
                            // falls back to the number of loaded chapters.
                            val total = bookInfo?.articleCount ?: chapters.size
                            if (total > 0) {
                                // isNotBlank here is called on the StringBuilder receiver, so the
                                // separator is added only when an author was appended first.
                                if (isNotBlank()) append(" · ")
                                append("共${total}章")
                            }
                        }
                        // The meta line is omitted entirely when neither an author nor a positive
                        // count is available.
                        if (info.isNotBlank()) {
                            Text(
                                text = info,
                                color = secondaryTextColor,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    // 详情图标
                    IconButton(onClick = onShowDetail) {
                        Icon(androidx.compose.material.icons.Icons.Filled.Info, contentDescription = "详情", modifier = Modifier.size(21.dp), tint = primaryTextColor)
                    }
                    // 关闭按钮
                    IconButton(onClick = onDismiss) {
                        Icon(androidx.compose.material.icons.Icons.Filled.Close, contentDescription = "关闭", modifier = Modifier.size(22.dp), tint = primaryTextColor)
                    }
                }
            }

            HorizontalDivider(thickness = 0.5.dp, color = dividerColor)

            // 工具栏：搜索、正序倒序、刷新
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the search box take all width left after the order and refresh
                // controls.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(36.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(dialogContainerColor)
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            androidx.compose.material.icons.Icons.Filled.Search,
                            contentDescription = "搜索",
                            modifier = Modifier.size(16.dp),
                            tint = secondaryTextColor
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        // The placeholder and the text field are stacked in the same Box. The
                        // placeholder shows only for an empty query, so a whitespace-only query
                        // hides it while still filtering nothing.
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            if (searchQuery.isEmpty()) {
                                Text("搜索章节...", color = secondaryTextColor, fontSize = 13.sp)
                            }
                            BasicTextField(
                                value = searchQuery,
                                onValueChange = { searchQuery = it },
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = TextStyle(color = primaryTextColor, fontSize = 13.sp),
                                cursorBrush = SolidColor(highlightColor),
                                singleLine = true
                            )
                        }
                        // Clearing the query restores the full list through the derived state but
                        // does not trigger the scroll effect, which is keyed only on chapters and
                        // order.
                        if (searchQuery.isNotEmpty()) {
                            Icon(
                                androidx.compose.material.icons.Icons.Filled.Close,
                                contentDescription = "清除",
                                modifier = Modifier.size(16.dp).clickable { searchQuery = "" },
                                tint = secondaryTextColor
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.width(4.dp))

                // 正序/倒序按钮
                IconButton(onClick = { isDescending = !isDescending }) {
                    // The content description names the order a tap switches to, not the current
                    // one.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            androidx.compose.material.icons.Icons.Filled.SwapVert,
                            contentDescription = if (isDescending) "正序" else "倒序",
                            modifier = Modifier.size(20.dp),
                            tint = primaryTextColor
                        )
                    }
                }

                // 刷新按钮
                if (viewModel.isRefreshingChapters) {
                    // While a refresh runs, the spinner replaces the refresh button, so another
                    // refresh cannot be requested from this sheet until isRefreshingChapters
                    // clears.
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = highlightColor,
                        strokeWidth = 2.dp
                    )
                    // The spacer widens the spinner slot to roughly the width of the icon button
                    // it replaces.
                    Spacer(modifier = Modifier.width(12.dp))
                } else {
                    IconButton(onClick = { showRefreshDialog = true }) {
                        Icon(androidx.compose.material.icons.Icons.Filled.Refresh, contentDescription = "刷新", modifier = Modifier.size(20.dp), tint = primaryTextColor)
                    }
                }
            }

            HorizontalDivider(thickness = 0.5.dp, color = dividerColor)

            // 章节列表
            if (viewModel.isLoadingBookInfo && chapters.isEmpty()) {
                // The spinner appears only when loading with nothing cached. A reload over
                // existing chapters keeps the list visible.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(32.dp), color = highlightColor, strokeWidth = 3.dp)
                }
            } else if (chapters.isEmpty()) {
                // Loading has finished but the book has no chapters.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("暂无目录信息", color = secondaryTextColor, fontSize = 14.sp)
                }
            } else if (displayedChapters.isEmpty()) {
                // Chapters exist, but the current query matched none of them.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("未找到匹配章节", color = secondaryTextColor, fontSize = 14.sp)
                }
            } else {
                // The same listState used by the scroll effect drives this list.
                LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                    // Rows are keyed by article id, so ids must be unique within the book, since
                    // Compose rejects duplicate keys in one lazy list.
                    itemsIndexed(
                        items = displayedChapters,
                        key = { _, ch -> ch.articleId }
                    ) { _, chapter ->
                        val isCurrent = chapter.articleId == currentArticleId
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // indexOf searches the unfiltered ascending list. For example,
                                    // with 50 chapters shown in descending order, tapping the top
                                    // row reports index 49. The sheet then dismisses itself after
                                    // the selection callback.
                                    onSelectChapter(chapter.articleId, chapters.indexOf(chapter))
                                    onDismiss()
                                }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The current chapter is shown in the accent color and bold; all other
                            // rows use the primary color and normal weight.
                            Text(
                                text = chapter.articleTitle,
                                color = if (isCurrent) highlightColor else primaryTextColor,
                                fontSize = 14.sp,
                                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f)
                            )
                        }
                        // A divider follows every row, including the last one.
                        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
                    }
                    // The trailing unkeyed spacer leaves 16dp of room below the last chapter's
                    // divider at the bottom of the panel.
                    item {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }
        }
    }
}

/*
 * Shows one bookshelf group's books as a paged three-column grid and supplies the row used to
 * manage groups. GroupDetailScreen keeps the loaded books, the page counters and a loading flag in
 * remembered state. loadPage fetches page 1 when the group is set, then each further page once the
 * grid's last item becomes visible, appending without duplicate keys. Edit mode and the selected
 * keys live in two MutableState holders handed to the grid cells, and removal posts the selected
 * article ids before dropping the books locally. SwipeGroupRow slides a row left over three action
 * buttons, while the caller holds whether it is revealed.
 */
package com.example.hutaoappv1.ui.screens

import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.ui.theme.LocalAppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// ═══════════════════════════════════════════
// 分组详情：分组内书籍（网格、分页），移出分组，编辑分组
// ═══════════════════════════════════════════

@Composable
fun GroupDetailScreen(
    groupId: Int,
    groupName: String,
    onBack: () -> Unit,
    onNavigateToReader: (bookId: Int, articleId: Int, bookTitle: String) -> Unit,
) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()

    // The header title starts as the passed name and is replaced locally after a successful
    // rename, without reloading.
    var title by remember { mutableStateOf(groupName) }
    var items by remember { mutableStateOf(listOf<GroupBookItem>()) }
    // currentPage stays 0 until the first page arrives, which keeps the load-more effect below
    // idle before then.
    var currentPage by remember { mutableIntStateOf(0) }
    var totalPages by remember { mutableIntStateOf(1) }
    var isLoading by remember { mutableStateOf(false) }
    // These are kept as MutableState holders rather than delegated values because the grid cells
    // receive the holders themselves and read and write through them.
    val isEditModeState = remember { mutableStateOf(false) }
    val selectedKeysState = remember { mutableStateOf(setOf<String>()) }
    var showEditDialog by remember { mutableStateOf(false) }

    // Only one fetch runs at a time: a call made while isLoading is set is dropped, not queued.
    // Page 1 replaces the list, and later pages are appended and deduplicated by uniqueKey,
    // keeping the first copy; holding A, B and receiving B, C gives A, B, C. The counters move
    // only when the fetch returns a result. A null result leaves the list and the page as they
    // were, and isLoading is cleared either way.
    fun loadPage(page: Int) {
        if (isLoading) return
        isLoading = true
        scope.launch(Dispatchers.Main) {
            fetchGroupBooks(groupId, page)?.let { (list, pages) ->
                items = if (page == 1) list else (items + list).distinctBy { it.uniqueKey }
                currentPage = page
                totalPages = pages
            }
            isLoading = false
        }
    }

    // Keyed on groupId, so opening another group loads its first page again, which replaces the
    // list.
    LaunchedEffect(groupId) { loadPage(1) }

    val gridState = rememberLazyGridState()
    // True when the last visible index reaches the last item, which is the footer whenever books
    // are shown. With 30 books the grid has 31 items, and the flag turns true once index 30 is
    // laid out. With no items it is also true, since 0 >= -1.
    val reachBottom by remember {
        derivedStateOf {
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= gridState.layoutInfo.totalItemsCount - 1
        }
    }
    // Restarts whenever the flag or either counter changes. If the bottom is still in view after a
    // page lands, the next page is requested at once, until the screen is filled or the last page
    // is in. With page 2 of 3 it loads page 3; at 3 of 3 it stops.
    LaunchedEffect(reachBottom, currentPage, totalPages) {
        if (reachBottom && currentPage in 1 until totalPages) loadPage(currentPage + 1)
    }

    Column(Modifier.fillMaxSize().background(colors.background)) {
        Row(
            modifier = Modifier.fillMaxWidth().background(colors.surface).padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = colors.textPrimary) }
            Text(title, color = colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1)
            IconButton(onClick = { showEditDialog = true }) { Icon(Icons.Filled.Edit, "编辑分组", tint = colors.textPrimary) }
            // Switching mode either way empties the selection, so edit mode always starts with
            // nothing ticked.
            TextButton(onClick = {
                isEditModeState.value = !isEditModeState.value
                selectedKeysState.value = emptySet()
            }) { Text(if (isEditModeState.value) "完成" else "管理", color = colors.textPrimary) }
        }

        Box(Modifier.weight(1f)) {
            // The hint shows only when the list is empty and no fetch runs, so it doesn't flash
            // during the first load; the grid is still composed beneath it.
            if (items.isEmpty() && !isLoading) {
                Text("分组里还没有书，长按书架中的书可加入分组", color = colors.textHint, fontSize = 14.sp, modifier = Modifier.align(Alignment.Center).padding(24.dp))
            }
            val content = ItemContentLambda(items, haptic, onNavigateToReader, isEditModeState, selectedKeysState)
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                state = gridState,
                modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
            ) {
                // Cells are keyed by uniqueKey, which the dedup in loadPage keeps distinct; a lazy
                // grid throws on duplicate keys.
                items(items.size, key = { items[it].uniqueKey }) { index -> content(this, index) }
                if (items.isNotEmpty()) {
                    // The footer spans the whole row and appears only when books are present. It
                    // shows loading first, then that more pages remain, then the end of the list.
                    item(key = "footer", span = { GridItemSpan(maxLineSpan) }) {
                        when {
                            isLoading -> `ComposableSingletons$GroupDetailScreenKt`.gridLoadingMoreFooter(this)
                            currentPage < totalPages -> `ComposableSingletons$GroupDetailScreenKt`.gridSwipeUpForMoreFooter(this)
                            else -> `ComposableSingletons$GroupDetailScreenKt`.gridNoMoreFooter(this)
                        }
                    }
                }
            }
        }

        if (isEditModeState.value) {
            Row(
                modifier = Modifier.fillMaxWidth().background(colors.surface).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("已选 ${selectedKeysState.value.size} 本", color = colors.textSecondary, modifier = Modifier.weight(1f))
                // The button is disabled while nothing is selected. The selected items are
                // captured at click time, and the request sends their article ids.
                TextButton(
                    enabled = selectedKeysState.value.isNotEmpty(),
                    onClick = {
                        val selected = items.filter { it.uniqueKey in selectedKeysState.value }
                        scope.launch(Dispatchers.Main) {
                            val (ok, msg) = bookshelfGroupCall(
                                "bookshelf_group_book_remove.php",
                                mapOf("group_id" to groupId, "article_ids" to selected.map { it.articleId }),
                            )
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            // Only a successful call drops the captured items (matched by
                            // equality), clears the selection and leaves edit mode. On failure the
                            // toast shows the message and the selection stays for another try. The
                            // page counters are not changed either way.
                            if (ok) {
                                items = items - selected.toSet()
                                selectedKeysState.value = emptySet()
                                isEditModeState.value = false
                            }
                        }
                    },
                    content = `ComposableSingletons$GroupDetailScreenKt`.removeFromGroupButtonText,
                )
            }
        }
    }

    if (showEditDialog) {
        // The dialog gets a group built from the id and the current title, with the number of
        // loaded books as the last value and the other fields empty or zero.
        val current = BookshelfGroup(groupId, title, "", "", "", "", 0, 0, items.size)
        GroupEditDialog(initial = current, onDismiss = { showEditDialog = false }) { name, desc ->
            scope.launch(Dispatchers.Main) {
                val (ok, msg) = saveBookshelfGroup(groupId, name, desc)
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                // The dialog closes only on success; after a failure it stays open and the title
                // keeps its old value.
                if (ok) { title = name; showEditDialog = false }
            }
        }
    }
}

/** One book of a group, as a grid card; a tick in edit mode. */
@Composable
internal fun GroupBookCard(
    item: GroupBookItem,
    isEditMode: Boolean,
    isSelected: Boolean,
    onToggleSelect: () -> Unit,
    onNavigate: () -> Unit,
) {
    val colors = LocalAppColors.current
    // One click handler serves both modes: in edit mode it toggles the selection instead of
    // opening the reader.
    Column(
        modifier = Modifier
            .padding(6.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable { if (isEditMode) onToggleSelect() else onNavigate() }
            .padding(4.dp),
    ) {
        // A 3:4 placeholder cover showing the first character of the title; an empty title shows
        // nothing there.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(0.75f).clip(RoundedCornerShape(6.dp)).background(colors.card),
            contentAlignment = Alignment.Center,
        ) {
            Text(item.bookTitle.take(1), color = colors.textHint, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            if (isEditMode) {
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = if (isSelected) "已选" else "未选",
                    tint = if (isSelected) Color(0xFFE53935) else colors.textHint,
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(20.dp),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(item.bookTitle, color = colors.textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Shows the latest chapter title, falling back to articleTitle when that is blank.
        Text(item.lastArticleTitle.ifBlank { item.articleTitle }, color = colors.textHint, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A centred footer line of hint-coloured text, with a small spinner before it when isLoading is
 * true.
 */
@Composable
internal fun GroupPagingFooter(text: String, isLoading: Boolean = false) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = colors.textHint)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, color = colors.textHint, fontSize = 13.sp)
    }
}

/**
 * A group of the management list: swipe left (or long press) reveals 封面 / 编辑 / 删除; a tap
 * opens the group, or hides the revealed actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SwipeGroupRow(
    group: BookshelfGroup,
    isRevealed: Boolean,
    onReveal: () -> Unit,
    onHide: () -> Unit,
    onDelete: () -> Unit,
    onEdit: () -> Unit,
    onChangeCover: () -> Unit,
    onClick: () -> Unit,
) {
    val colors = LocalAppColors.current
    val scope = rememberCoroutineScope()
    // The reveal distance equals the 180 dp width of the action strip, so a fully revealed row
    // uncovers exactly the three buttons.
    val revealPx = with(LocalDensity.current) { 180.dp.toPx() }
    val offsetX = remember { Animatable(0f) }
    // The caller owns isRevealed, and every change to it animates the row to the open or closed
    // position.
    LaunchedEffect(isRevealed) { offsetX.animateTo(if (isRevealed) -revealPx else 0f) }

    Box(Modifier.fillMaxWidth().height(72.dp)) {
        // The actions are there only while the row is moved aside.
        if (offsetX.value < 0f) {
            Row(Modifier.align(Alignment.CenterEnd).width(180.dp).fillMaxHeight()) {
                GroupAction("封面", Color(0xFF8D8D99), onChangeCover)
                GroupAction("编辑", Color(0xFF4A90E2), onEdit)
                GroupAction("删除", Color(0xFFE53935), onDelete)
            }
        }
        // Drawn after the actions, so it covers them until the offset moves it left. A tap on a
        // revealed row only hides it, so the group opens only from a closed row; a long press
        // reveals the row as a swipe does.
        Row(
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .fillMaxSize()
                .background(colors.surface)
                .pointerInput(group.groupId) {
                    // Restarted when the group id changes. Each drag delta launches its own
                    // dragSwipe call with the reveal limit. On release, settleSwipe gets the
                    // offset, the limit and both callbacks to settle the row.
                    detectHorizontalDragGestures(
                        onDragEnd = { scope.launch(Dispatchers.Main) { settleSwipe(offsetX, revealPx, onReveal, onHide) } },
                        onHorizontalDrag = { _, d -> scope.launch(Dispatchers.Main) { dragSwipe(offsetX, d, revealPx) } },
                    )
                }
                .combinedClickable(onClick = { if (isRevealed) onHide() else onClick() }, onLongClick = onReveal)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(colors.card),
                contentAlignment = Alignment.Center,
            ) {
                Text(group.groupName.take(1), color = colors.textHint, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text(group.groupName, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                // The book count is joined to the description with a middle dot, and a blank
                // description is dropped: 5 books with no description give 5 本, and with one they
                // give 5 本 · description.
                Text(
                    listOf("${group.bookCount} 本", group.groupDesc).filter { it.isNotBlank() }.joinToString(" · "),
                    color = colors.textHint, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.GroupAction(label: String, color: Color, onClick: () -> Unit) {
    // Each action takes an equal weight, so three of them get 60 dp each of the 180 dp strip.
    Box(
        modifier = Modifier.weight(1f).fillMaxHeight().background(color).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = Color.White, fontSize = 14.sp) }
}

/**
 * These helpers read and write the caller's Compose state holders directly, so any composable
 * reading those holders recomposes on a write.
 */
internal fun readRevealedGroupId(revealedGroupId: MutableIntState): Int = revealedGroupId.intValue

internal fun writeRevealedGroupId(revealedGroupId: MutableIntState, value: Int) {
    revealedGroupId.intValue = value
}

/**
 * Both dialog writers store the given group, or null, in the caller's holder.
 */
internal fun writeShowEditDialog(showEditDialog: MutableState<BookshelfGroup?>, group: BookshelfGroup?) {
    showEditDialog.value = group
}

internal fun writeShowDeleteDialog(showDeleteDialog: MutableState<BookshelfGroup?>, group: BookshelfGroup?) {
    showDeleteDialog.value = group
}

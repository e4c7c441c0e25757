/*
 * Renders a chat input panel with two swipeable pages: an emoji grid and a sticker grid. The
 * caller owns the selected tab and all the data. The panel reports user actions through callbacks
 * and keeps only two pieces of state of its own: the pager position and a sticker manage mode. Two
 * effects keep the pager page and the caller's tab in step in both directions. Sticker tiles use
 * MessagesStickerGridImage. It shows a resolved URL at once, then caches remote stickers on the IO
 * dispatcher and switches to the local file URI once the cache succeeds.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.hutaoappv1.im.data.local.ImStickerEntity
import com.example.hutaoappv1.ui.theme.LocalAppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The panel never changes selectedTab itself. Chip taps and swipes only call onSelectTab, and the
 * pager follows once the caller passes the new tab back. The host must therefore feed
 * onSelectTab's value back into selectedTab, or the chips will not move the pager.
 */
@Composable
fun MessagesChatEmojiPanel(
    height: Dp,
    selectedTab: MessagesEmojiPanelTab,
    stickers: List<ImStickerEntity>,
    pendingStickerUploads: List<MessagesPendingStickerUploadUi>,
    isLoading: Boolean,
    recentEmojis: List<String>,
    canSend: Boolean,
    onSelectTab: (MessagesEmojiPanelTab) -> Unit,
    onEmojiClick: (String) -> Unit,
    onDeleteClick: () -> Unit,
    onSendClick: () -> Unit,
    onStickerClick: (ImStickerEntity) -> Unit,
    onDeleteSticker: (ImStickerEntity) -> Unit,
    onMoveSticker: (ImStickerEntity, Int) -> Unit,
    onAddSticker: () -> Unit
) {
    val colors = LocalAppColors.current
    // EMOJI maps to page 0 and every other tab maps to page 1. The page count is fixed at 2.
    // initialPage is only read when the state is first remembered, so later tab changes reach the
    // pager through the effect below.
    val pagerState = rememberPagerState(initialPage = if (selectedTab == MessagesEmojiPanelTab.EMOJI) 0 else 1, pageCount = { 2 })
    var manageMode by remember { mutableStateOf(false) }

    // This effect handles the tab-to-page direction. The currentPage check skips a redundant
    // animation when the tab change came from a swipe that already landed on the target page.
    LaunchedEffect(selectedTab) {
        val targetPage = if (selectedTab == MessagesEmojiPanelTab.EMOJI) 0 else 1
        if (pagerState.currentPage != targetPage) {
            pagerState.animateScrollToPage(targetPage)
        }
    }
    // This effect handles the page-to-tab direction after a swipe. The selectedTab guard stops it
    // from echoing a change the caller already made, which would otherwise call onSelectTab a
    // second time for the same tab.
    LaunchedEffect(pagerState.currentPage) {
        val tab = if (pagerState.currentPage == 0) MessagesEmojiPanelTab.EMOJI else MessagesEmojiPanelTab.STICKER
        if (selectedTab != tab) {
            onSelectTab(tab)
        }
        // Leaving the sticker page clears manage mode, so the delete and move overlays are hidden
        // when the user comes back.
        if (tab != MessagesEmojiPanelTab.STICKER) {
            manageMode = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .background(colors.surface)
    ) {
        // The header row holds the two tab chips on the left and the manage toggle on the right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MessagesEmojiPanelTabChip(
                label = "表情符号",
                selected = selectedTab == MessagesEmojiPanelTab.EMOJI,
                onClick = { onSelectTab(MessagesEmojiPanelTab.EMOJI) }
            )
            MessagesEmojiPanelTabChip(
                label = "表情包",
                selected = selectedTab == MessagesEmojiPanelTab.STICKER,
                onClick = { onSelectTab(MessagesEmojiPanelTab.STICKER) }
            )
            // The weighted spacer takes all free width, which pushes the manage toggle to the
            // row's end.
            Spacer(modifier = Modifier.weight(1f))
            // The toggle follows selectedTab, not the pager page. During a swipe it appears or
            // disappears only after the caller has applied the reported tab.
            if (selectedTab == MessagesEmojiPanelTab.STICKER) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            if (manageMode) Color(0xFF07C160) else Color.Transparent
                        )
                        .clickable { manageMode = !manageMode }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = if (manageMode) "完成" else "管理",
                        color = if (manageMode) Color.White else colors.textSecondary,
                        fontSize = 13.sp
                    )
                }
            }
        }

        // The pager takes the height left under the header. Page 0 is the emoji grid and any other
        // page index is the sticker grid.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f)
        ) { page ->
            if (page == 0) {
                Box(modifier = Modifier.fillMaxSize()) {
                    // Seven fixed columns. The 56.dp bottom padding keeps the last row clear of
                    // the overlaid action row: 40.dp buttons plus 8.dp vertical padding on each
                    // side gives 56.dp.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(7),
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(bottom = 56.dp),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The recent section and its header appear only when there are recent
                        // emojis. The headers span all 7 columns, so each one takes a full row.
                        if (recentEmojis.isNotEmpty()) {
                            item(span = { GridItemSpan(7) }) {
                                Text(
                                    text = "最近使用",
                                    color = colors.textSecondary,
                                    fontSize = 13.sp,
                                    modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 2.dp)
                                )
                            }
                            // Recent tokens are drawn with the same cell as the catalog. A token
                            // that is in both lists therefore appears twice, and either copy
                            // reports the same token.
                            items(recentEmojis.size) { index ->
                                MessagesEmojiCell(token = recentEmojis[index], onClick = onEmojiClick)
                            }
                        }
                        item(span = { GridItemSpan(7) }) {
                            Text(
                                text = "所有表情",
                                color = colors.textSecondary,
                                fontSize = 13.sp,
                                modifier = Modifier.padding(start = 4.dp, top = 6.dp, bottom = 2.dp)
                            )
                        }
                        // Catalog entries are passed by token, so onEmojiClick always receives a
                        // token string, never a catalog object.
                        items(MESSAGES_EMOJI_CATALOG.size) { index ->
                            MessagesEmojiCell(
                                token = MESSAGES_EMOJI_CATALOG[index].token,
                                onClick = onEmojiClick
                            )
                        }
                    }

                    // This row is drawn over the bottom of the Box, after the grid. Its opaque
                    // surface background hides any grid content scrolled beneath it.
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .fillMaxWidth()
                            .background(colors.surface)
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Delete is always enabled and passes no argument. Whatever it removes is
                        // decided by the caller.
                        Box(
                            modifier = Modifier
                                .size(width = 72.dp, height = 40.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(colors.card)
                                .clickable(onClick = onDeleteClick),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Filled.Backspace, contentDescription = "删除", tint = colors.textSecondary)
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        // Send is clickable only when canSend is true. When it is false, the
                        // button keeps the card background and uses hint-colored text.
                        Box(
                            modifier = Modifier
                                .size(width = 88.dp, height = 40.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (canSend) Color(0xFF07C160) else colors.card)
                                .clickable(enabled = canSend, onClick = onSendClick),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "发送",
                                color = if (canSend) Color.White else colors.textHint,
                                fontSize = 15.sp
                            )
                        }
                    }
                }
            } else {
                // The list size is captured once per page composition. It bounds the right-move
                // arrow's enabled state below.
                val stickerCount = stickers.size
                Column(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Grid order is the add tile, then one placeholder per pending upload, then
                    // the stickers. A sticker's list index is therefore offset in the grid by 1
                    // plus the pending count.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(4),
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The add tile is always first and stays clickable in manage mode.
                        item {
                            Box(
                                modifier = Modifier
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(colors.card)
                                    .border(1.dp, colors.divider, RoundedCornerShape(16.dp))
                                    .clickable(onClick = onAddSticker),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "+",
                                    color = colors.textSecondary,
                                    fontSize = 34.sp
                                )
                            }
                        }
                        // Only the number of pending uploads is used. Each pending upload becomes
                        // a spinner tile, and the item objects themselves are not read.
                        items(count = pendingStickerUploads.size) { _ ->
                            Box(
                                modifier = Modifier
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(colors.card),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(22.dp),
                                    color = colors.textSecondary,
                                    strokeWidth = 2.dp
                                )
                            }
                        }
                        // Tapping to send is disabled in manage mode, so that taps reach only the
                        // overlay buttons on the tile.
                        items(count = stickers.size) { index ->
                            val sticker = stickers[index]
                            Box(
                                modifier = Modifier
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(colors.card)
                                    .clickable(enabled = !manageMode) { onStickerClick(sticker) },
                                contentAlignment = Alignment.Center
                            ) {
                                MessagesStickerGridImage(
                                    sticker = sticker,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(6.dp)
                                )
                                // Manage mode puts a delete button in the top end corner and the
                                // move arrows along the bottom of each sticker tile.
                                if (manageMode) {
                                    Box(
                                        modifier = Modifier
                                            .align(Alignment.TopEnd)
                                            .padding(4.dp)
                                    ) {
                                        MessagesStickerMoveButton(
                                            icon = Icons.Filled.Close,
                                            onClick = { onDeleteSticker(sticker) }
                                        )
                                    }
                                    Row(
                                        modifier = Modifier
                                            .align(Alignment.BottomCenter)
                                            .padding(4.dp),
                                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                                    ) {
                                        // A delta of -1 moves toward the front, and +1 toward the
                                        // end. The caller applies the reorder. With 3 stickers,
                                        // index 0 enables only the right arrow, index 2 only the
                                        // left arrow, and index 1 both.
                                        MessagesStickerMoveButton(
                                            icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                                            enabled = index > 0,
                                            onClick = { onMoveSticker(sticker, -1) }
                                        )
                                        MessagesStickerMoveButton(
                                            icon = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                            enabled = index < stickerCount - 1,
                                            onClick = { onMoveSticker(sticker, 1) }
                                        )
                                    }
                                }
                            }
                        }
                    }
                    when {
                        // Only the first matching branch renders. While loading, the empty-state
                        // hint stays hidden even when the list is empty. The footer spinner is
                        // skipped when pending uploads already show their own spinners.
                        isLoading && pendingStickerUploads.isEmpty() -> Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = colors.textSecondary,
                                strokeWidth = 2.dp
                            )
                        }
                        // The hint shows only when there are neither stickers nor pending uploads,
                        // and nothing is loading.
                        stickers.isEmpty() && pendingStickerUploads.isEmpty() -> Text(
                            text = "还没有收藏的表情包，点左上角加号先添加一个",
                            color = colors.textHint,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * A selected chip gets the card background and primary text color. An unselected chip is
 * transparent with secondary text. The click always fires, even on the chip that is already
 * selected.
 */
@Composable
private fun MessagesEmojiPanelTabChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val colors = LocalAppColors.current
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) colors.card else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Text(
            text = label,
            color = if (selected) colors.textPrimary else colors.textSecondary,
            fontSize = 13.sp
        )
    }
}

/**
 * The cell looks the token up in MESSAGES_EMOJI_BY_TOKEN. A token with an entry is drawn as its
 * drawable resource. Any other token falls back to drawing the token string itself as 24.sp text.
 * Either way, a click reports the original token.
 */
@Composable
internal fun MessagesEmojiCell(
    token: String,
    onClick: (String) -> Unit
) {
    val emoji = MESSAGES_EMOJI_BY_TOKEN[token]
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.Transparent)
            .clickable { onClick(token) },
        contentAlignment = Alignment.Center
    ) {
        if (emoji != null) {
            Image(
                painter = painterResource(emoji.resId),
                contentDescription = emoji.token,
                modifier = Modifier.fillMaxSize().padding(5.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Text(token, fontSize = 24.sp)
        }
    }
}

/**
 * This small circular button serves both the delete and the move overlays. When disabled, it dims
 * the background and icon and blocks clicks. contentDescription is null, so the icon carries no
 * spoken label.
 */
@Composable
internal fun MessagesStickerMoveButton(
    icon: ImageVector,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(if (enabled) Color(0xCC000000) else Color(0x44000000))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (enabled) Color.White else Color(0x88FFFFFF)
        )
    }
}

/**
 * The composable keeps a displayUrl that starts as the resolved address. For remote stickers it
 * switches to a local file URI once the sticker has been cached.
 */
@Composable
internal fun MessagesStickerGridImage(
    sticker: ImStickerEntity,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The remember keys match the effect's keys. When a reused grid cell receives a different
    // sticker, the URL is recomputed in the same composition instead of briefly showing the
    // previous sticker.
    var displayUrl by remember(sticker.fileId, sticker.fileUrl, sticker.localPath) {
        mutableStateOf(resolveMessagesStickerDisplayUrl(context, sticker))
    }
    // The effect re-resolves the URL, then stops early when there is no fileId, when fileUrl does
    // not start with "http", or when hasCachedMessagesImage reports a cached copy. Only the
    // remaining case goes on to cache.
    LaunchedEffect(sticker.fileId, sticker.fileUrl, sticker.localPath) {
        displayUrl = resolveMessagesStickerDisplayUrl(context, sticker)
        if (sticker.fileId.isBlank() ||
            !sticker.fileUrl.startsWith("http") ||
            hasCachedMessagesImage(context, sticker.fileId)
        ) {
            return@LaunchedEffect
        }
        // 远程表情包先缓存到本地，成功后改用 file:// 地址显示
        val cachedFile = withContext(Dispatchers.IO) {
            cacheMessagesSticker(context = context, entity = sticker)
        }
        if (cachedFile != null) {
            displayUrl = Uri.fromFile(cachedFile).toString()
        }
    }
    // AsyncImage reloads whenever the displayUrl string changes, so it can load twice for one
    // sticker: once from the resolved URL and once from the cached file.
    AsyncImage(
        model = displayUrl,
        contentDescription = "表情包",
        modifier = modifier,
        contentScale = ContentScale.Fit
    )
}

/*
 * Renders a full-screen picker for choosing local images or videos, driven entirely by state and
 * callbacks passed in by the caller, which owns selection, loading and permission. The screen
 * stacks a header with back, album title and action buttons, optional image/video chips and an
 * optional album list, then shows exactly one of a permission prompt, a loading note, an empty
 * note or a four-column thumbnail grid. Each grid tile is drawn by MessagesLocalMediaGridItem,
 * which is told whether it is selected and its position in the selection. Taps never change state
 * here; they only call back, so the caller must feed updated lists back in.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.hutaoappv1.ui.theme.LocalAppColors

/**
 * The 取消 label of a media sheet's button. Fixed and without parameters, so one shared instance
 * serves every caller without capturing state.
 */
internal val messagesMediaCancelLabel: @Composable RowScope.() -> Unit = {
    Text("\u53d6\u6d88")
}

@Composable
fun MessagesMediaBrowserScreen(
    mediaType: String,
    actionLabel: String,
    showMediaTypeChips: Boolean,
    items: List<MessagesLocalMediaItem>,
    albums: List<MessagesLocalMediaAlbum>,
    selectedItems: List<MessagesLocalMediaItem>,
    selectedAlbumId: Long?,
    isLoading: Boolean,
    hasPermission: Boolean,
    permissionHint: String,
    showAlbums: Boolean,
    isSending: Boolean,
    maxSelection: Int = 1,
    onBack: () -> Unit,
    onToggleAlbums: () -> Unit,
    onSelectAlbum: (Long?) -> Unit,
    onSwitchMediaType: (String) -> Unit,
    onRequestPermission: () -> Unit,
    onToggleItem: (MessagesLocalMediaItem) -> Unit,
    onSendSelected: () -> Unit
) {
    val colors = LocalAppColors.current
    // Falls back to "全部" both when no album id matches (including a null selectedAlbumId with no
    // null-id album) and when the matched album has a null name.
    val selectedAlbumName = albums.firstOrNull { it.albumId == selectedAlbumId }?.albumName ?: "全部"
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onBack) {
                Text("返回")
            }
            // The whole middle column is the tap target for showing or hiding the album list, so
            // the title works as a dropdown toggle.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onToggleAlbums),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(selectedAlbumName, color = colors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Text(messagesMediaTypeLabel(mediaType), color = colors.textHint, fontSize = 11.sp)
            }
            // Disabled while nothing is selected or a send is in flight, which keeps a second send
            // from starting before the first finishes.
            TextButton(
                onClick = onSendSelected,
                enabled = selectedItems.isNotEmpty() && !isSending
            ) {
                Text(
                    when {
                        isSending -> "${actionLabel}中"
                        selectedItems.size > 1 -> "$actionLabel(${selectedItems.size})"
                        else -> actionLabel
                    }
                )
            }
        }

        // Only "image" and "video" have chips, so any other mediaType string leaves both chips
        // unselected.
        if (showMediaTypeChips) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                MessagesMediaTypeChip(
                    label = "图片",
                    selected = mediaType == "image",
                    onClick = { onSwitchMediaType("image") }
                )
                MessagesMediaTypeChip(
                    label = "视频",
                    selected = mediaType == "video",
                    onClick = { onSwitchMediaType("video") }
                )
            }
        }

        // Fixed at 180dp tall, so a long album list scrolls inside this strip instead of pushing
        // the grid off screen.
        if (showAlbums) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .background(colors.surface)
            ) {
                items(
                    count = albums.size,
                    key = { index -> "${albums[index].albumId}_${albums[index].albumName}" }
                ) { index ->
                    val album = albums[index]
                    Text(
                        text = album.albumName.orEmpty(),
                        color = if (album.albumId == selectedAlbumId) colors.textPrimary else colors.textHint,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelectAlbum(album.albumId) }
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                    )
                }
            }
        }

        when {
            // Order matters: a missing permission hides the loading and empty states, and loading
            // hides the empty state, so the grid shows only with permission, loading done and at
            // least one item.
            !hasPermission -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = permissionHint.ifBlank { "需要相册权限才能读取本地${messagesMediaTypeLabel(mediaType)}" },
                            color = colors.textHint
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = "授权访问相册",
                            color = colors.textPrimary,
                            modifier = Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .background(colors.card)
                                .clickable(onClick = onRequestPermission)
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                        )
                    }
                }
            }

            isLoading -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("正在读取${messagesMediaTypeLabel(mediaType)}...", color = colors.textHint, fontSize = 14.sp)
                }
            }

            items.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("当前没有可用的${messagesMediaTypeLabel(mediaType)}", color = colors.textHint, fontSize = 14.sp)
                }
            }

            else -> {
                // The navigation bar inset is added to the grid's bottom padding so the last row
                // can scroll clear of the system bar, with 12dp extra.
                val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 6.dp),
                    contentPadding = PaddingValues(top = 4.dp, bottom = bottomInset + 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The grid uses no item keys; each cell reads items[index] directly.
                    items(count = items.size) { index ->
                        MessagesLocalMediaGridItem(
                            item = items[index],
                            selected = selectedItems.any { it.kind == items[index].kind && it.id == items[index].id },
                            selectionNumber = selectedItems.indexOfFirst { it.kind == items[index].kind && it.id == items[index].id }
                                .takeIf { it >= 0 }
                                ?.plus(1),
                            onClick = { onToggleItem(items[index]) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one pill-shaped media-type toggle whose text and background colors swap between the
 * primary button pair and the card and text pair depending on selected.
 */
@Composable
private fun MessagesMediaTypeChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val colors = LocalAppColors.current
    Text(
        text = label,
        color = if (selected) colors.buttonOnPrimary else colors.textPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) colors.buttonPrimary else colors.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    )
}

/**
 * Draws one square, tappable thumbnail tile with a duration badge for videos and, when selected, a
 * colored outline and a numbered badge in the top-right corner; a null selectionNumber shows as 1.
 */
@Composable
fun MessagesLocalMediaGridItem(
    item: MessagesLocalMediaItem,
    selected: Boolean,
    selectionNumber: Int? = null,
    onClick: () -> Unit
) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    // Videos show a thumbnail when one can be loaded, otherwise the raw uri.
    val previewModel = produceState<Any?>(initialValue = item.uri, item.id, item.kind) {
        // Only videos try the thumbnail loader, and a null result falls back to the uri, so the
        // value is never null when item.uri is non-null.
        value = if (item.kind == "video") {
            loadMessagesVideoThumbnailModel(context, item.uri) ?: item.uri
        } else {
            item.uri
        }
    }
    // aspectRatio(1f) makes each tile as tall as its grid cell is wide, giving square tiles in the
    // four-column grid.
    BoxWithConstraints(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(14.dp))
            .background(colors.card)
            .clickable(onClick = onClick)
    ) {
        AsyncImage(
            model = previewModel.value,
            contentDescription = item.displayName,
            modifier = Modifier.fillMaxSize()
        )

        // The duration label sits on a half-transparent dark pill at the bottom left so the white
        // text stays readable over any thumbnail.
        if (item.kind == "video") {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0x80000000))
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            ) {
                Text(item.durationLabel, color = Color.White, fontSize = 11.sp)
            }
        }

        if (selected) {
            // Drawn after the image so the outline lies on top of it; it uses the same corner
            // radius as the tile's clip so the border follows the rounded edge.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .border(2.dp, Color(0xFF2F80ED), RoundedCornerShape(14.dp))
            )
            // An 11dp corner radius on a 22dp box makes the selection badge a circle.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .size(22.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(Color(0xFF2F80ED)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = (selectionNumber ?: 1).toString(),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

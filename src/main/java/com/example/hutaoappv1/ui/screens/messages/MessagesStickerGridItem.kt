/*
 * Renders one cell of a lazy sticker grid, as a class that is itself a composable function of the
 * grid scope and an item index. Each call takes the sticker at that index in items, finds its
 * position in stickers by fileId, and draws a square rounded card. Outside manage mode, tapping
 * the card passes the sticker to onStickerClick. In manage mode the image is dimmed, a delete
 * badge appears top-left, and left and right move buttons appear at the bottom. manageMode is read
 * during composition, so changing it recomposes the cell.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.example.hutaoappv1.im.data.local.ImStickerEntity
import com.example.hutaoappv1.ui.theme.HutaoAppColors

/**
 * Because it implements the composable function type, an instance can be used directly as grid
 * item content. items is the list being displayed, stickers is the list whose positions decide
 * which move buttons are enabled, and stickerCount is the upper bound for moving right.
 */
private class MessagesStickerGridItem(
    private val items: List<ImStickerEntity>,
    private val stickers: List<ImStickerEntity>,
    private val colors: HutaoAppColors,
    private val onStickerClick: (ImStickerEntity) -> Unit,
    private val onDeleteSticker: (ImStickerEntity) -> Unit,
    private val manageMode: MutableState<Boolean>,
    private val onMoveSticker: (ImStickerEntity, Int) -> Unit,
    private val stickerCount: Int
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // The grid supplies index, so it must be within items or this lookup throws.
        val sticker = items[index]
        // Because the match is by fileId, this is a position in stickers rather than in items. A
        // miss gives -1, which disables the left button; the right button stays enabled whenever
        // stickerCount is above 0.
        val stickerIndex = stickers.indexOfFirst { it.fileId == sticker.fileId } // 当前位置
        Box(
            modifier = Modifier.aspectRatio(1f),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier.fillMaxSize()
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.card)
                    .clickable(enabled = !manageMode.value) {
                        onStickerClick(sticker)
                    },
                contentAlignment = Alignment.Center
            ) {
                MessagesStickerGridImage(
                    sticker = sticker,
                    modifier = Modifier
                        .fillMaxSize()
                        .then(if (manageMode.value) Modifier.graphicsLayer { alpha = 0.7f } else Modifier)
                )
            }
            if (manageMode.value) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 2.dp)
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFFF3B30))
                        .clickable { onDeleteSticker(sticker) },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "删除",
                        tint = Color.White,
                        modifier = Modifier.size(15.dp)
                    )
                }
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Passes -1 as the direction and is disabled for the sticker at position 0.
                    MessagesStickerMoveButton(
                        icon = Icons.Filled.ChevronLeft,
                        enabled = stickerIndex > 0,
                        onClick = { onMoveSticker(sticker, -1) }
                    )
                    // Enabled only below stickerCount - 1. For example, with 5 stickers the one at
                    // position 4 cannot move right.
                    MessagesStickerMoveButton(
                        icon = Icons.Filled.ChevronRight,
                        enabled = stickerIndex < stickerCount - 1,
                        onClick = { onMoveSticker(sticker, 1) }
                    )
                }
            }
        }
    }
}

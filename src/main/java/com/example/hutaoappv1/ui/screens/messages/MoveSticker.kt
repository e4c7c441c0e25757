package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.State

import com.example.hutaoappv1.im.data.local.ImStickerEntity
import com.example.hutaoappv1.im.repository.ImRepository

/** 在表情包网格中移动一个表情包。 */
internal suspend fun moveSticker(
    direction: Int,
    repository: ImRepository,
    stickersState: State<List<ImStickerEntity>>,
    sticker: ImStickerEntity,
) {
    val stickers = stickersState.value.toMutableList()
    val currentIndex = stickers.indexOfFirst { it.fileId == sticker.fileId }
    // A sticker no longer in the list (or an empty list) gives -1 and is ignored before the
    // clamp, which has no range for an empty list.
    if (currentIndex < 0) {
        return
    }
    // Clamped to the list bounds, so moving the first item up or the last down yields the same
    // index and returns early; e.g. index 0 with direction -1 stays 0.
    val targetIndex = (currentIndex + direction).coerceIn(0, stickers.lastIndex)
    if (targetIndex == currentIndex) {
        return
    }
    val movedSticker = stickers.removeAt(currentIndex)
    stickers.add(targetIndex, movedSticker)
    repository.updateStickerOrder(stickers)
}

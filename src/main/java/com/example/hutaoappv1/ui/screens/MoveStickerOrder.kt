/*
 * Moves a sticker by a signed offset in the saved order and persists the whole reordered list
 * through the repository.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.State
import com.example.hutaoappv1.im.data.local.ImStickerEntity
import com.example.hutaoappv1.im.repository.ImRepository

private suspend fun moveStickerOrder(
    direction: Int,
    repository: ImRepository,
    stickers: State<List<ImStickerEntity>>,
    sticker: ImStickerEntity,
) {
    val current = stickers.value.toMutableList()
    val index = current.indexOfFirst { it.fileId == sticker.fileId }
    // The target is clamped to the list bounds, so index 0 with direction -1 stays at 0, equals
    // index, and nothing is saved.
    val target = (index + direction).coerceIn(0, current.lastIndex)
    if (index < 0 || target == index) return
    val item = current.removeAt(index)
    current.add(target, item)
    repository.updateStickerOrder(current)
}

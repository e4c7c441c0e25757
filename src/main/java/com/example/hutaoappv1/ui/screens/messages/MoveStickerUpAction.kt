package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.im.data.local.ImStickerEntity

/**
 * Passes a delta of -1 to the shared move callback, which decides how the order changes.
 */
internal class MoveStickerUpAction(
    private val onMoveSticker: (ImStickerEntity, Int) -> Unit,
    private val sticker: ImStickerEntity
) : Function0<Unit> {
    // Shifts the sticker one position back in the order.
    override fun invoke() = onMoveSticker(sticker, -1)
}

package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.im.data.local.ImStickerEntity

/**
 * Passes a delta of +1 to the shared move callback; up and down differ only in this sign.
 */
internal class MoveStickerDownAction(
    private val onMoveSticker: (ImStickerEntity, Int) -> Unit,
    private val sticker: ImStickerEntity
) : Function0<Unit> {
    // Shifts the sticker one position forward in the order.
    override fun invoke() = onMoveSticker(sticker, 1)
}

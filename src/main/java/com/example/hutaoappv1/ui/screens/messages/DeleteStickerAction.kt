/*
 * Binds one sticker to a delete callback so it can be handed on as a handler that takes no
 * arguments.
 */
package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.im.data.local.ImStickerEntity

internal class DeleteStickerAction(
    private val onDeleteSticker: (ImStickerEntity) -> Unit,
    private val sticker: ImStickerEntity
) : Function0<Unit> {
    override fun invoke() = onDeleteSticker(sticker)
}

/*
 * Binds one sticker to a click callback so it can be passed as a handler that takes no arguments.
 */
package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.im.data.local.ImStickerEntity

internal class StickerClickAction(
    private val onStickerClick: (ImStickerEntity) -> Unit,
    private val sticker: ImStickerEntity
) : Function0<Unit> {
    override fun invoke() = onStickerClick(sticker)
}

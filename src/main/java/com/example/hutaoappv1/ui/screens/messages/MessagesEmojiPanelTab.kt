/*
 * Names the emoji panel's two tabs: emoji and sticker.
 */
package com.example.hutaoappv1.ui.screens.messages

enum class MessagesEmojiPanelTab {
    EMOJI,
    STICKER,
}

/*
 * Private two-value enum for the emoji panel's emoji and sticker tabs.
 */
package com.example.hutaoappv1.ui.screens

private enum class EmojiPanelTab {
    EMOJI, STICKER
}

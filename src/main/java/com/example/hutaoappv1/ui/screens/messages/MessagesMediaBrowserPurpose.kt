/*
 * Gives two purposes for opening the media browser: sending media or adding a sticker.
 */
package com.example.hutaoappv1.ui.screens.messages

internal enum class MessagesMediaBrowserPurpose {
    SEND,
    ADD_STICKER
}

/*
 * Enumerates two purposes, SEND and ADD_STICKER, with no further data.
 */
package com.example.hutaoappv1.ui.screens

internal enum class MediaBrowserPurpose {
    SEND,
    ADD_STICKER
}

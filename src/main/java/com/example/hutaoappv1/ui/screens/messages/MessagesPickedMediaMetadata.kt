/*
 * Optional metadata for picked media; every field defaults to null.
 */
package com.example.hutaoappv1.ui.screens.messages

data class MessagesPickedMediaMetadata(
    val width: Int? = null,
    val height: Int? = null,
    val durationSec: Int? = null,
    val coverBytes: ByteArray? = null
)

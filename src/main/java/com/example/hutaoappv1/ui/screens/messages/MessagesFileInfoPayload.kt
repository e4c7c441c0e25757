/*
 * Holds a file's name and size, plus optional width, height and duration, all with empty defaults.
 */
package com.example.hutaoappv1.ui.screens.messages

data class MessagesFileInfoPayload(
    val fileName: String = "",
    val fileSize: Long = 0L,
    val width: Int? = null,
    val height: Int? = null,
    val duration: Int? = null,
)

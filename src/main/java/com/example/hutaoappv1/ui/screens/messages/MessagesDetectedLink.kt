package com.example.hutaoappv1.ui.screens.messages

/** 纯文本中识别的链接跨度。 */
internal data class MessagesDetectedLink(
    val start: Int,
    val end: Int,
    val displayText: String,
    val targetUrl: String,
)

package com.example.hutaoappv1.ui.screens.messages

/** 一条表情：文本 token、drawable 资源名、资源 id。 */
data class MessagesEmoji(
    val token: String,
    val drawableName: String,
    val resId: Int,
)

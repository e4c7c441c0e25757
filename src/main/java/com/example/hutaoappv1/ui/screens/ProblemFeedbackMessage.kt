/*
 * Holds one feedback message: sender, text, attached image references and creation time.
 */
package com.example.hutaoappv1.ui.screens

internal data class ProblemFeedbackMessage(
    val messageId: String,
    val senderRole: Int,
    val senderName: String,
    val content: String,
    val images: List<ProblemFeedbackImageRef>,
    val createTime: String
)

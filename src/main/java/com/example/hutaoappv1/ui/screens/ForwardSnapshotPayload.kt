/*
 * Private forwarded-message snapshot record; msgType defaults to "text", other fields empty.
 */
package com.example.hutaoappv1.ui.screens

private data class ForwardSnapshotPayload(
    val senderName: String = "",
    val msgType: String = "text",
    val content: String = "",
    val originalTime: String = ""
)

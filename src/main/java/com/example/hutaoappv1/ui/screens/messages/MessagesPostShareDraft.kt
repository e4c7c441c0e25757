/*
 * Describes a post being shared: postId and title are required, other fields default empty.
 */
package com.example.hutaoappv1.ui.screens.messages

data class MessagesPostShareDraft(
    val postId: Long,
    val title: String,
    val coverFileId: String = "",
    val coverUrl: String = "",
    val contentText: String = "",
    val authorUid: String = "",
    val authorNickname: String = ""
)

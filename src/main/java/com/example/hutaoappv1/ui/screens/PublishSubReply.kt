/*
 * Sends a reply to a sub-reply. On success it clears the input, keeps the thread's root reply as
 * the reply target, broadcasts a one-reply count increase and bumps the refresh token.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context

internal suspend fun publishSubReply(
    context: Context,
    postId: Long,
    content: String,
    target: ReplyItem,
    rootReply: ReplyItem,
    onReplyPublished: () -> Unit,
    isSending: androidx.compose.runtime.MutableState<Boolean>,
    replyInput: androidx.compose.runtime.MutableState<String>,
    replyingTo: androidx.compose.runtime.MutableState<ReplyItem?>,
    refreshToken: androidx.compose.runtime.MutableIntState
) {
    isSending.value = true
    val response = publishReply(
        context = context,
        postId = postId,
        content = content,
        replyId = target.replyId,
        parentId = target.replyId
    )
    // This runs before the response check, so a null response also ends the sending state.
    isSending.value = false

    if (response != null) {
            replyInput.value = ""
            replyingTo.value = rootReply
            BookCirclePostSyncStore.emit(postId = postId, replyCountDelta = 1)
            onReplyPublished()
            refreshToken.intValue++
    }
}

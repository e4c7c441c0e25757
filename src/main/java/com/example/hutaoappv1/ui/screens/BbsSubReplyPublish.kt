/*
 * Publishes a reply under a post. On success it clears the composer and the reply target, emits
 * one more reply for the post, calls the callback and increments refreshToken.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun bbsSubReplyPublish(
    context: Context,
    postId: Long,
    content: String,
    target: ReplyItem?,
    rootReplyId: Long,
    onReplyPublished: () -> Unit,
    isSending: MutableState<Boolean>,
    replyInput: MutableState<String>,
    replyingTo: MutableState<ReplyItem?>,
    refreshToken: MutableIntState
) {
    isSending.value = true
    // With no chosen target the reply attaches to rootReplyId, and the same id is sent as both
    // reply and parent id.
    val finalReplyTo = target?.replyId ?: rootReplyId
    val result = publishReply(
        context = context,
        postId = postId,
        content = content,
        replyId = finalReplyTo,
        parentId = finalReplyTo
    )
    // The sending flag is reset whether or not publishing succeeded; on failure the input and
    // target are left unchanged.
    isSending.value = false
    if (result != null) {
        replyInput.value = ""
        replyingTo.value = null
        BookCirclePostSyncStore.emit(postId, replyCountDelta = 1)
        onReplyPublished()
        refreshToken.intValue = refreshToken.intValue + 1
    }
}

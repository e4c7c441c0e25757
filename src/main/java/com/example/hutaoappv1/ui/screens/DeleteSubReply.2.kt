package com.example.hutaoappv1.ui.screens

import android.content.Context

/**
 * Deletes target and, on success, shifts the post's reply count by the number the server reports
 * removed, which can exceed one.
 */
private suspend fun deleteSubReply(
    context: Context,
    target: ReplyItem,
    postId: Long,
    onReplyPublished: () -> Unit,
    deleteReplyTarget: androidx.compose.runtime.MutableState<ReplyItem?>,
    refreshToken: androidx.compose.runtime.MutableIntState
) {
    val removedCount = deleteReply(
        context = context,
        replyId = target.replyId
    )
    // On a null result the delete target stays set and nothing is emitted.
    if (removedCount != null) {
            BookCirclePostSyncStore.emit(postId = postId, replyDelta = -removedCount.deletedCount)
            onReplyPublished()
            deleteReplyTarget.value = null
            refreshToken.intValue++
    }
}

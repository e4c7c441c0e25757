/*
 * Deletes a reply on the server, and a null response leaves all state untouched.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun deleteSubReply(
    context: Context,
    target: ReplyItem,
    postId: Long,
    onReplyPublished: () -> Unit,
    deleteReplyTarget: MutableState<ReplyItem?>,
    refreshToken: MutableIntState
) {
    val response = deleteReply(context, target.replyId)
    if (response != null) {
        // The delta is negated so the post's reply count shrinks; for example, a deletedCount of 3
        // emits -3.
        BookCirclePostSyncStore.emit(postId = postId, replyCountDelta = -response.deletedCount)
        onReplyPublished()
        setDeleteReplyTarget(deleteReplyTarget, null)
        // Adds one to the token, for example 4 becomes 5, so its value always changes after a
        // delete.
        writeRefreshToken(refreshToken, readRefreshToken(refreshToken) + 1)
    }
}

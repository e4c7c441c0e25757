/*
 * Sends a like or unlike for a sub-reply whose list entry was already changed optimistically.
 * Afterwards it either applies the server's result to that entry or puts back the saved copy.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun bbsSubReplyLikeUpdate(
    context: Context,
    oldReply: ReplyItem,
    optimisticLiked: Boolean,
    replies: MutableState<List<ReplyItem>>
) {
    val result = toggleLike(
        context = context,
        targetType = 2,
        targetId = oldReply.replyId,
        shouldLike = optimisticLiked
    )

    if (result != null) {
        // The server's liked flag and count replace the optimistic values, matched by replyId.
        replies.value = replies.value.map {
            if (it.replyId == oldReply.replyId) {
                it.copy(
                    isLiked = result.isLiked,
                    likeCount = result.likeCount
                )
            } else {
                it
            }
        }
    } else {
        // Rollback optimistic UI update.
        replies.value =
            replies.value.map {
                // oldReply holds the state from before the optimistic change, so restoring it
                // undoes both fields.
                if (it.replyId == oldReply.replyId) oldReply else it
            }
    }
}

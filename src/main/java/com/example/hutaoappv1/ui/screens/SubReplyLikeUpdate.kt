package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun updateSubReplyLike(
    context: Context,
    oldReply: ReplyItem,
    optimisticLiked: Boolean,
    replies: MutableState<List<ReplyItem>>
) {
    // The liked value sent is the optimistic one already shown, not the original.
    val result = toggleLike(context, 2, oldReply.replyId, optimisticLiked)
    // On failure the reply is rolled back to its state before the optimistic update
    replies.value =
        replies.value.map { current ->
            if (current.replyId == oldReply.replyId) result?.let { likeResult ->
                current.copy(likeCount = likeResult.likeCount, isLiked = likeResult.isLiked)
            } ?: oldReply else current
        }
}

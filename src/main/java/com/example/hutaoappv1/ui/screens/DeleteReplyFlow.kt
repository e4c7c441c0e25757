/*
 * Deletes a reply and, when the call returns a result, broadcasts the lowered reply count, updates
 * the cached post detail, clears the delete target and bumps the refresh token so the list
 * reloads.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DeleteReplyFlow(
    private val context: Context,
    private val target: ReplyItem,
    private val postId: Long,
    private val detail: MutableState<PostDetailData?>,
    private val deleteReplyTarget: MutableState<ReplyItem?>,
    private val refreshToken: MutableIntState,
) {
    suspend fun execute() {
        val result = deleteReply(context, target.replyId) ?: return
        BookCirclePostSyncStore.emit(
            postId = postId,
            replyCountDelta = -result.deletedCount
        )
        detail.value?.let { data ->
            detail.value = data.copy(
                replyCount = (data.replyCount - result.deletedCount).coerceAtLeast(0)
            )
        }
        deleteReplyTarget.value = null
        refreshToken.intValue++
    }
}

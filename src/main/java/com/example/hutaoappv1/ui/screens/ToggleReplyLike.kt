/*
 * Toggles the like on a reply by first flipping it in the shared list right away, then launching a
 * coroutine that passes the old reply and the new liked value to updateSubReplyLike.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleReplyLike(
    private val item: ReplyItem,
    private val scope: CoroutineScope,
    private val repliesState: MutableState<List<ReplyItem>>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // The direction comes from the item captured at construction, not from the current list
        // entry.
        val wasLiked = item.isLiked
        val nextLiked = !wasLiked
        // Update the list optimistically, then sync the like state with the server
        writeReplies(repliesState, readReplies(repliesState).map { current ->
            if (current.replyId == item.replyId) {
                current.copy(
                    isLiked = nextLiked,
                    likeCount = (current.likeCount + if (wasLiked) -1 else 1).coerceAtLeast(0)
                )
            } else {
                current
            }
        })
        scope.launch {
            updateSubReplyLike(
                context = context,
                oldReply = item,
                optimisticLiked = nextLiked,
                replies = repliesState
            )
        }
    }
}

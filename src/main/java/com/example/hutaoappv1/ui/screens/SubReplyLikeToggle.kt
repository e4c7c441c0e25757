/*
 * Flips a reply's like state at once in the shared list, then launches the server call that either
 * confirms that entry or rolls it back.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SubReplyLikeToggle(private val item: ReplyItem, private val replies: MutableState<List<ReplyItem>>, private val scope: CoroutineScope, private val context: Context) : Function0<Unit> {
    override fun invoke() {
        val originalLiked = item.isLiked
        val newLiked = !originalLiked
        replies.value =
            replies.value.map { current ->
                if (current.replyId == item.replyId) current.copy(
                    likeCount = (current.likeCount + if (originalLiked) -1 else 1).coerceAtLeast(0),
                    isLiked = newLiked
                ) else current
            }
        // The untouched original item is passed so that a failed request can restore it exactly.
        scope.launch { updateSubReplyLike(context, item, newLiked, replies) }
    }
}

/*
 * Toggles a reply's like optimistically. The matching list entry is updated at once, then the
 * server result from toggleLike, run in the given scope, overwrites it.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ToggleReplyLikeAction(
	private val reply: ReplyItem,
	private val scope: CoroutineScope,
	private val replies: MutableState<List<ReplyItem>>,
	private val context: Context
) : () -> Unit {
	override fun invoke() {
			val currentReply = reply
			val shouldLike = !currentReply.isLiked
			replies.value = replies.value.map {
					if (it.replyId == currentReply.replyId) it.copy(
							likeCount = (it.likeCount + if (shouldLike) 1 else -1).coerceAtLeast(0),
							isLiked = shouldLike
					) else it
			}
			scope.launch {
					// target type 2 = reply
					val result = toggleLike(context, 2, currentReply.replyId, shouldLike)
					replies.value = replies.value.map {
							// A null result restores the reply as captured at construction,
							// undoing the optimistic change.
							if (it.replyId != currentReply.replyId) it else result?.let { like -> it.copy(likeCount = like.likeCount, isLiked = like.isLiked) } ?: currentReply
					}
			}
	}
}

/*
 * Marks a reply as the pending delete target by storing it in shared state; it deletes nothing
 * itself.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

class DeleteReplyAction(
	private val reply: ReplyItem,
	private val deleteReplyTarget: MutableState<ReplyItem?>
) : () -> Unit {
	override fun invoke() {
			deleteReplyTarget.value = reply
	}
}

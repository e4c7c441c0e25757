/*
 * Requests the sub-reply sheet for a reply by writing a new request into shared state, without
 * consulting the session.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenSubReplySheet(
	private val reply: ReplyItem,
	private val subReplySheetRequest: MutableState<SubReplySheetRequest?>
) : Function0<Unit> {
	override fun invoke() {
			subReplySheetRequest.value = SubReplySheetRequest(reply)
	}
}

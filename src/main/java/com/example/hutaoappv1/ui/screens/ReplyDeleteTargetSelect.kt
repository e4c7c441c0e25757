/*
 * Click handler that marks this reply as the pending delete target by storing it in the shared
 * state.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

internal class ReplyDeleteTargetSelect(private val item: ReplyItem, private val deleteReplyTarget: MutableState<ReplyItem?>) : Function0<Unit> {
    override fun invoke() {
        deleteReplyTarget.value = item
    }
}

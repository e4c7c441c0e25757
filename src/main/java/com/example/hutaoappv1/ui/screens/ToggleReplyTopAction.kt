/*
 * Flips a reply's top flag in a coroutine on the given scope; when a result comes back, it stores
 * the returned canTopReply and bumps the refresh token.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleReplyTopAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val reply: ReplyItem,
    private val canTopReply: MutableState<Boolean>,
    private val refreshToken: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A null result changes nothing.
            toggleReplyTop(context, reply.replyId, !reply.isTop)?.let { result ->
                canTopReply.value = result.canTopReply
                refreshToken.intValue++
            }
        }
    }
}

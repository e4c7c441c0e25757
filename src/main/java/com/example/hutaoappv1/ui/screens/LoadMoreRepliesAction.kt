/*
 * Wraps the reply and sub-reply paging calls as no-argument function objects, so a caller can hand
 * out a ready callback that captures the scope, paging state and reply list. Each invocation
 * forwards its captured values to loadMoreReplies or loadMoreSubReplies, and the actions
 * themselves do no checks.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LoadMoreRepliesAction(
    private val scope: CoroutineScope,
    private val isLoadingMoreReplies: MutableState<Boolean>,
    private val replyPage: MutableIntState,
    private val replyTotalPages: MutableIntState,
    private val context: Context,
    private val postId: Long,
    private val replies: MutableState<List<ReplyItem>>,
    private val canTopReply: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Passes the state holders, not their values, so the callee reads and updates the current
        // state.
        scope.loadMoreReplies(
            isLoadingMoreReplies = isLoadingMoreReplies,
            replyPage = replyPage,
            replyTotalPages = replyTotalPages,
            context = context,
            postId = postId,
            replies = replies,
            canTopReply = canTopReply,
        )
    }
}

internal class LoadMoreSubRepliesAction(private val scope: CoroutineScope, private val isLoadingMore: MutableState<Boolean>, private val page: MutableIntState, private val totalPages: MutableIntState, private val context: Context, private val rootReply: ReplyItem, private val replies: MutableState<List<ReplyItem>>) : Function0<Unit> {
    override fun invoke() {
        // Arguments are positional, so their order must match loadMoreSubReplies.
        loadMoreSubReplies(scope, isLoadingMore, page, totalPages, context, rootReply, replies)
    }
}

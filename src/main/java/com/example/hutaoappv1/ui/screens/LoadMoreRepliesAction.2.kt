package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the paging state so a stable object can be passed as the click handler.
 */
private class LoadMoreRepliesAction(private val scope: CoroutineScope, private val isLoadingMore: MutableState<Boolean>, private val page: MutableIntState, private val totalPages: MutableIntState, private val context: Context, private val rootReply: ReplyItem, private val replies: MutableState<List<ReplyItem>>) : Function0<Unit> {
    override fun invoke() {
        // Paging, the loading flag and appending are all left to loadMoreSubReplies.
        loadMoreSubReplies(scope, isLoadingMore, page, totalPages, context, rootReply, replies)
    }
}

package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the state objects themselves, not their values, so loadMore sees the current page, sort
 * type and posts each time it runs.
 */
internal class LoadMoreAction(
    private val scope: CoroutineScope,
    private val isLoadingMore: MutableState<Boolean>,
    private val currentPage: MutableIntState,
    private val totalPages: MutableIntState,
    private val context: Context,
    private val bookId: Long,
    private val sortType: MutableState<String>,
    private val posts: MutableState<List<BookBbsPostItem>>
) : () -> Unit {
    override fun invoke() {
        loadMore(scope, isLoadingMore, currentPage, totalPages, context, bookId, sortType, posts)
    }
}

/**
 * Wraps the paging state so the list can trigger loading the next page of sub-replies under
 * rootReplyId. (LoadMoreAction.2.kt named it LoadMoreAction too, beside the book posts' one above.)
 */
internal class LoadMoreSubRepliesPageAction(
    private val scope: CoroutineScope,
    private val isLoadingMore: MutableState<Boolean>,
    private val page: MutableIntState,
    private val totalPages: MutableIntState,
    private val context: Context,
    private val rootReplyId: Long,
    private val replies: MutableState<List<ReplyItem>>
) : () -> Unit {
    override fun invoke() {
        // Loading state, current page and total pages are passed together so loadMore can guard
        // and advance paging.
        scope.loadMore(isLoadingMore, page, totalPages, context, rootReplyId, replies)
    }
}

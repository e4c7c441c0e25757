/*
 * Wraps togglePostLike as a no-argument callback for a post card's like button. It carries the
 * post, the coroutine scope, the context and the shared state holders for in-flight likes and the
 * post list.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class BookCircleLikeAction(
    private val item: BbsPostItem,
    private val onNavigateToLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val likingPostIdsState: MutableState<Set<Long>>,
    private val postsState: MutableState<List<BbsPostItem>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        togglePostLike(
            item = item,
            onNavigateToLogin = onNavigateToLogin,
            scope = scope,
            likingPostIds = likingPostIdsState,
            allPosts = postsState,
            context = context,
        )
    }
}

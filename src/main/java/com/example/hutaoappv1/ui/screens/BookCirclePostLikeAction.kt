/*
 * Click handler bound to one post. Each time it is called, it passes that post and the shared like
 * state (the ids of posts being liked, the post list, scope, context and login callback) to
 * togglePostLike.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class BookCirclePostLikeAction(
    private val item: BbsPostItem,
    private val onNavigateToLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val likingPostIds: MutableState<Set<Long>>,
    private val allPosts: MutableState<List<BbsPostItem>>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        togglePostLike(
            onNavigateToLogin = onNavigateToLogin,
            scope = scope,
            likingPostIds = likingPostIds,
            allPosts = allPosts,
            context = context,
            item = item
        )
    }
}

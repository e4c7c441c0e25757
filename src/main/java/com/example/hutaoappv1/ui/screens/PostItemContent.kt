/*
 * Renders one post of a lazy list as a PostCard, with handlers for opening the post, liking it and
 * opening the author's profile. The open and like handlers are remembered, so recomposition reuses
 * them until one of their keys changes. The like handler receives both MutableState holders, which
 * it shares with whatever built this object. The card's liking flag is taken from the liking-id
 * state.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class `PostItemContent`(
    private val `$items`: List<BbsPostItem>,
    private val `$onNavigateToPostDetail`: (Long) -> Unit,
    private val `$onNavigateToLogin`: () -> Unit,
    private val `$onOpenUserProfile`: (Any?) -> Unit,
    private val `$coroutineScope`: CoroutineScope,
    private val `$context`: Context,
    private val `$likingPostIds$delegate`: MutableState<Set<Long>>,
    private val `$allPosts$delegate`: MutableState<List<BbsPostItem>>,
) {
    @Composable
    public operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val post = `$items`[index]
        // Keyed on the post and both navigation callbacks, so a new post or a new callback
        // rebuilds the open handler.
        val onClick: Function0<Unit> = remember(post, `$onNavigateToPostDetail`, `$onNavigateToLogin`) {
            BookCirclePostOpenAction(post, `$onNavigateToPostDetail`, `$onNavigateToLogin`)
        }
        val onLike: Function0<Unit> = remember(
            `$onNavigateToLogin`, `$coroutineScope`, `$context`, post
        ) {
            BookCirclePostLikeAction(
                post,
                `$onNavigateToLogin`,
                `$coroutineScope`,
                `$likingPostIds$delegate`,
                `$allPosts$delegate`,
                `$context`
            )
        }
        // isLiking is true while post.postId is in the set that likingPostIdsOf returns for the
        // shared liking state.
        PostCard(
            post = post,
            onClick = onClick,
            onOpenUserProfile = `$onOpenUserProfile`,
            onLike = onLike,
            isLiking = likingPostIdsOf(`$likingPostIds$delegate`).contains(post.postId)
        )
    }
}

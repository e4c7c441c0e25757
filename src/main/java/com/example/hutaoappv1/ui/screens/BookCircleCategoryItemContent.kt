package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one post row. The index must be within the items list.
 */
private class BookCircleCategoryItemContent(
    private val items: List<BbsPostItem>,
    private val onNavigateToPostDetail: (postId: Long) -> Unit,
    private val onNavigateToLogin: () -> Unit,
    private val onOpenUserProfile: (uid: Long) -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val likingPostIdsState: MutableState<Set<Long>>,
    private val postsState: MutableState<List<BbsPostItem>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Rebuilt only when the item or a navigation callback changes, so the card keeps a stable
        // handler across recompositions.
        val openPost = remember(item, onNavigateToPostDetail, onNavigateToLogin) {
            BookCircleOpenPostAction(
                item = item,
                onNavigateToPostDetail = onNavigateToPostDetail,
                onNavigateToLogin = onNavigateToLogin,
            )
        }
        val openProfile = onOpenUserProfile
        // The state holders are not part of the remember keys. A new BookCircleLikeAction is built
        // only when the callback, scope, context or item changes.
        val toggleLike = remember(onNavigateToLogin, scope, context, item) {
            BookCircleLikeAction(
                item = item,
                onNavigateToLogin = onNavigateToLogin,
                scope = scope,
                likingPostIdsState = likingPostIdsState,
                postsState = postsState,
                context = context,
            )
        }
        // isLiking reads likingPostIdsState, so the card recomposes when this post's like request
        // starts or ends.
        PostCard(
            item = item,
            onOpenPost = openPost,
            onOpenUser = openProfile,
            onToggleLike = toggleLike,
            isLiking = likingPostIdsState.value.contains(item.postId),
        )
    }
}

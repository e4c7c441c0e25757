/*
 * Draws single rows of the book circle lazy lists. One class draws a post card for the post at an
 * index, and the other draws a filter pill for a category. Each builds its click handlers as
 * remembered action objects, so a handler instance is reused across recompositions until its keyed
 * inputs change.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope


internal class BookCircleCategoryPostItemContent(
    private val items: List<BbsPostItem>,
    private val onNavigateToPostDetail: (postId: Long) -> Unit,
    private val onNavigateToLogin: () -> Unit,
    private val onOpenUserProfile: (uid: String) -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val likingPostIdsState: MutableState<Set<Long>>,
    private val postsState: MutableState<List<BbsPostItem>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must be within items, or the lookup throws.
        val item = items[index]
        // Reused across recompositions until the post or either navigation callback changes.
        val openPost = remember(item, onNavigateToPostDetail, onNavigateToLogin) {
            BookCircleOpenPostAction(
                item = item,
                onNavigateToPostDetail = onNavigateToPostDetail,
                onNavigateToLogin = onNavigateToLogin,
            )
        }
        val openProfile = onOpenUserProfile
        // Keyed on the post, scope, context and login callback. The two state holders come from
        // this object's fields and are not keys.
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
        // Reading likingPostIdsState here makes the card recompose when its post enters or leaves
        // the set of in-flight likes.
        PostCard(
            post = item,
            onClick = openPost,
            onOpenUserProfile = openProfile,
            onLike = toggleLike,
            isLiking = likingPostIdsState.value.contains(item.postId),
        )
    }
}


internal class BookCircleCategoryItemContent(
    private val items: List<BbsCategoryItem>,
    private val selectedCateId: MutableIntState
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // A pill shows as selected only when its cateId equals the shared selected id.
        FilterPill(
            label = item.name,
            selected = selectedCateId.intValue == item.cateId,
            onClick = remember(selectedCateId, item) {
                BookCircleCategorySelectAction(
                    item = item,
                    selectedCateIdState = selectedCateId
                )
            }
        )
    }
}

/*
 * Renders one friend-application row in a lazy list: it reads the item at the index and hands
 * FriendApplyRow the handlers it receives as onAccept and onReject.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.FriendApplyItemContent(
    index: Int,
    items: List<FriendApplyRowItem>,
    coroutineScope: CoroutineScope,
    repository: ImRepository
) {
    val item = items[index]
    // Keys on scope, repository and item, so a handler is rebuilt only when one of them changes.
    val onAccept = remember(coroutineScope, repository, item) { FriendApplyAcceptAction(coroutineScope, repository, item) }
    val onReject = remember(coroutineScope, repository, item) { FriendApplyRejectClick(coroutineScope, repository, item) }
    FriendApplyRow(item = item, onAccept = onAccept, onReject = onReject)
}

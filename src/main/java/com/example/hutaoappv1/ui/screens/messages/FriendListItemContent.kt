/*
 * Renders one friend row in a lazy list: it reads the item at the index and gives FriendListRow a
 * remembered click handler. On click, that handler looks up the friend's chat session, then either
 * navigates to it or shows a hint.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.FriendListItemContent(
    index: Int,
    items: List<FriendRowItem>,
    coroutineScope: CoroutineScope,
    repository: ImRepository,
    onNavigateToChat: (String) -> Unit,
    hintText: MutableState<String>
) {
    // index must lie within items; an index outside the list throws.
    val item = items[index]
    // hintText is read at click time, so it is not a key
    val onClick = remember(coroutineScope, repository, item, onNavigateToChat) {
        FriendListNavigateClick(
            coroutineScope,
            repository,
            item,
            onNavigateToChat,
            hintText
        )
    }
    FriendListRow(
        item = item,
        onClick = onClick
    )
}

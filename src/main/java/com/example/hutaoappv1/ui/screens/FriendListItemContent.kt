/*
 * Renders the friend row at a given list index with a remembered click handler that either opens
 * the chat or sets the shared hint text.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope

class FriendListItemContent(
    private val items: List<Any?>,
    private val coroutineScope: CoroutineScope,
    private val repository: ImRepository,
    private val onNavigateToChat: (String) -> Unit,
    private val hintText: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the entry at this index is not a FriendRowItem.
        val item = items[index] as FriendRowItem
        // hintText is not a remember key, so the handler keeps the MutableState it was built with;
        // a change to the scope, repository, item or onNavigateToChat makes a new handler.
        val onClick = remember(coroutineScope, repository, item, onNavigateToChat) {
            FriendListClick(coroutineScope, repository, item, onNavigateToChat, hintText)
        }
        FriendListRow(item, onClick)
    }
}

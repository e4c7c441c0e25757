/*
 * Click handler: each call launches a coroutine in the captured scope to find the friend's session
 * and open it or set the hint. It holds the state object rather than its value, so the hint lands
 * in the current state.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FriendListNavigateClick(
    private val coroutineScope: CoroutineScope,
    private val repository: ImRepository,
    private val item: FriendRowItem,
    private val onNavigateToChat: (String) -> Unit,
    private val hintText: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        coroutineScope.launch { navigateToFriendChat(repository, item, onNavigateToChat, hintText) }
    }
}

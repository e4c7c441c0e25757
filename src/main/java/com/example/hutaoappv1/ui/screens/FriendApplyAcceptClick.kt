/*
 * Click handler that accepts one friend request by passing its apply id and the action "accept" to
 * the repository.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FriendApplyAcceptClick(
    private val scope: CoroutineScope,
    private val repository: ImRepository,
    private val item: FriendApplyRowItem
) : () -> Unit {
    override fun invoke() {
        // The repository call runs in a launched coroutine, so the click returns before it
        // finishes.
        scope.launch {
            repository.handleFriendApply(item.applyId, "accept")
        }
    }
}

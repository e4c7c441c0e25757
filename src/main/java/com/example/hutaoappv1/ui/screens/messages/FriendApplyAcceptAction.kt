/*
 * Accepts a friend application: as a () -> Unit it serves as a callback, launching a coroutine in
 * the given scope that sends the row's applyId with "accept" to the repository.
 */
package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FriendApplyAcceptAction(
    private val coroutineScope: CoroutineScope,
    private val repository: ImRepository,
    private val item: FriendApplyRowItem
) : () -> Unit {
    override fun invoke() {
        acceptFriendApply()
    }

    fun acceptFriendApply() {
        coroutineScope.launch { repository.handleFriendApply(item.applyId, "accept") }
    }

}

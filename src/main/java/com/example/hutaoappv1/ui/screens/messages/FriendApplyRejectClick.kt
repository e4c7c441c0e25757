/*
 * Click handler: each call launches a coroutine in the captured scope that rejects the item's
 * friend application, so repeated clicks repeat the request.
 */
package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FriendApplyRejectClick(
    private val coroutineScope: CoroutineScope,
    private val repository: ImRepository,
    private val item: FriendApplyRowItem
) : Function0<Unit> {
    override fun invoke() {
        coroutineScope.launch { rejectFriendApply(repository, item) }
    }
}

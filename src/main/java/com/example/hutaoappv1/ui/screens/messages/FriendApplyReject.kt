/*
 * Asks the repository to reject the friend application identified by the item's applyId.
 */
package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun rejectFriendApply(
    repository: ImRepository,
    item: FriendApplyRowItem
) {
    repository.handleFriendApply(item.applyId, "reject")
}

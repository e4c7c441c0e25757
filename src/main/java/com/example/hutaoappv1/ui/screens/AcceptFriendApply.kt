/*
 * Accepts a friend application by sending its apply id with the "accept" action.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.im.repository.ImRepository

private suspend fun acceptFriendApply(
    repository: ImRepository,
    item: FriendApplyRowItem
) {
    repository.handleFriendApply(item.applyId, "accept")
}

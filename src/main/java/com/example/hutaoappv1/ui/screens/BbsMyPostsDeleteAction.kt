/*
 * Marks a post as the delete target only when its status is 1; any other status leaves the target
 * unchanged.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

internal class BbsMyPostsDeleteAction(
    private val item: MinePostItem,
    private val deleteTarget: MutableState<MinePostItem?>
) : () -> Unit {
    override fun invoke() {
        if (item.status == 1) deleteTarget.value = item
    }
}

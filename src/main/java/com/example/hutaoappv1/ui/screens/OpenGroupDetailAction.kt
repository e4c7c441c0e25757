/*
 * A callback that passes its group's id and name to the navigation lambda given at construction.
 */
package com.example.hutaoappv1.ui.screens

/** Open a group's detail screen. */
internal class OpenGroupDetailAction(
    private val onNavigateToGroupDetail: (Int, String) -> Unit,
    private val group: BookshelfGroup,
) : () -> Unit {
    override fun invoke() {
        onNavigateToGroupDetail(group.groupId, group.groupName)
    }
}

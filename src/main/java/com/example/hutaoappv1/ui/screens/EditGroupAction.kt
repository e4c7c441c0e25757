package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Hide the delete/edit bar and open the edit dialog for a group. */
internal class EditGroupAction(
    private val group: BookshelfGroup,
    private val revealedGroupId: MutableIntState,
    private val showEditDialog: MutableState<BookshelfGroup?>,
) : () -> Unit {
    override fun invoke() {
        // Closing the reveal first leaves no delete/edit bar visible behind the edit dialog.
        writeRevealedGroupId(revealedGroupId, -1)
        writeShowEditDialog(showEditDialog, group)
    }
}

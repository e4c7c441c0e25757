package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Hide the delete/edit bar and request deletion confirmation for a group. */
internal class DeleteGroupAction(
    private val group: BookshelfGroup,
    private val revealedGroupId: MutableIntState,
    private val showDeleteDialog: MutableState<BookshelfGroup?>,
) : () -> Unit {
    override fun invoke() {
        // The bar is hidden before the dialog opens, so it is already closed whether the deletion
        // is confirmed or cancelled.
        writeRevealedGroupId(revealedGroupId, -1)
        writeShowDeleteDialog(showDeleteDialog, group)
    }
}

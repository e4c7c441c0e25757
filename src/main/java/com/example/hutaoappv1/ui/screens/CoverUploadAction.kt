/*
 * A zero-argument callback that closes any revealed delete/edit bar by writing -1 to
 * revealedGroupId. It then starts the cover upload for its group through the gallery launcher,
 * recording the group in coverTargetGroup.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Hide the delete/edit bar and start the cover upload for a group. */
internal class CoverUploadAction(
    private val group: BookshelfGroup,
    private val revealedGroupId: MutableIntState,
    private val coverGalleryLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val coverTargetGroup: MutableState<BookshelfGroup?>,
) : () -> Unit {
    override fun invoke() {
        writeRevealedGroupId(revealedGroupId, -1)
        startCoverUpload(coverGalleryLauncher, coverTargetGroup, group)
    }
}

/*
 * Connects one group row to shared screen state. All rows compare against one revealed-row id, so
 * at most one row shows its actions at a time. Each row action writes into state that the caller's
 * dialogs and image picker read. Delete, edit and cover change each clear the reveal first and
 * then hand the group off. The cover change stores the target group before it launches the picker,
 * so the returned image can be linked back to that group.
 */
package com.example.hutaoappv1.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp

import com.example.hutaoappv1.ui.theme.HutaoAppColors

/**
 * Renders a single swipe-to-action group card along with its bottom divider.
 */
@Composable
internal fun LazyItemScope.GroupItemContent(
    group: BookshelfGroup,
    revealedGroupId: MutableIntState,
    showDeleteDialog: MutableState<BookshelfGroup?>,
    showEditDialog: MutableState<BookshelfGroup?>,
    coverTargetGroup: MutableState<BookshelfGroup?>,
    coverGalleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    onNavigateToGroupDetail: (Int, String) -> Unit,
    colors: HutaoAppColors,
    haptic: HapticFeedback
) {
    // Because this is recomputed from the shared id, revealing another row makes this row false,
    // which collapses it.
    val isRevealed = revealedGroupId.intValue == group.groupId

    // onHide clears the id only while this row still owns it, so a row that settles closed after
    // another row was revealed leaves that other row open.
    SwipeGroupRow(
        group = group,
        isRevealed = isRevealed,
        onReveal = {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            revealedGroupId.intValue = group.groupId
        },
        onHide = {
            // -1 marks that no row is currently revealed
            if (revealedGroupId.intValue == group.groupId) revealedGroupId.intValue = -1
        },
        onDelete = {
            revealedGroupId.intValue = -1
            showDeleteDialog.value = group
        },
        onEdit = {
            revealedGroupId.intValue = -1
            showEditDialog.value = group
        },
        onChangeCover = {
            revealedGroupId.intValue = -1
            coverTargetGroup.value = group
            coverGalleryLauncher.launch(
                PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageOnly
                )
            )
        },
        onClick = {
            onNavigateToGroupDetail(group.groupId, group.groupName)
        }
    )
    // The divider is drawn under every row and starts 80dp from the leading edge.
    HorizontalDivider(
        modifier = Modifier.padding(start = 80.dp),
        thickness = 0.5.dp,
        color = colors.divider
    )
}

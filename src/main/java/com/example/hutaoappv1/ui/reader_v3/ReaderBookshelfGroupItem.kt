/*
 * Renders bookshelf group rows for a list. readerBookshelfGroupItem turns a list of groups into an
 * index-based LazyItemScope item lambda that hands each entry to ReaderBookshelfGroupItem. Each
 * row reads the shared selectedGroupId state to decide whether it is the active group. The active
 * row cannot be tapped and shows a spinner; any other row runs the add-to-group click action built
 * from the view model, scope and callbacks.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * The returned lambda indexes items directly, so callers may only pass indices in 0 until
 * items.size. The accent and selectedGroupState arguments arrive in the row as progressColor and
 * selectedGroupId.
 */
fun readerBookshelfGroupItem(
    items: List<ReaderBookshelfGroup>,
    textColor: Color,
    viewModel: ReaderViewModel,
    onResult: (Boolean, String) -> Unit,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    selectedGroupState: MutableState<Int?>,
    accent: Color,
    subTextColor: Color
): @Composable LazyItemScope.(Int) -> Unit = { idx ->
    ReaderBookshelfGroupItem(items[idx], textColor, viewModel, onResult, scope, onDismiss, selectedGroupState, accent, subTextColor)
}

/** One group row of ReaderBookshelfGroupSheet: a tap adds the current chapter to the group. */
@Composable
fun ReaderBookshelfGroupItem(
    group: ReaderBookshelfGroup,
    textColor: Color,
    viewModel: ReaderViewModel,
    onResult: (Boolean, String) -> Unit,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    selectedGroupId: MutableState<Int?>,
    progressColor: Color,
    subTextColor: Color
) {
    val accent = progressColor
    // A null selection matches no group id, so every row stays tappable until some group id is
    // stored in the shared state.
    val isChecked = selectedGroupId.value == group.groupId
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(textColor.copy(alpha = 0.06f))
            .clickable(enabled = !isChecked) {
                // Each tap builds a fresh AddToGroupClickAction from the current arguments and
                // invokes it at once. The clickable is disabled while this row is the selected
                // one, so a second tap cannot start it again.
                AddToGroupClickAction(viewModel, onResult, group, scope, selectedGroupId, onDismiss)()
            }
            .padding(horizontal = 14.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(imageVector = Icons.Filled.Folder, contentDescription = null,
            modifier = Modifier.size(24.dp), tint = accent.copy(alpha = 0.82f))
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Text(text = group.groupName, color = textColor, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis,
                softWrap = false, maxLines = 1)
            // A blank or whitespace-only description falls back to the book count, so a group with
            // bookCount 3 and groupDesc " " shows "3 本书".
            val desc = group.groupDesc.ifBlank { "${group.bookCount} 本书" }
            Text(text = desc, color = subTextColor, fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
        }
        // The spinner replaces the check icon only on the row whose id is selected, the same
        // condition that disables its click.
        if (isChecked) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = accent, strokeWidth = 2.dp)
        } else {
            Icon(imageVector = Icons.Filled.CheckCircle, contentDescription = null,
                modifier = Modifier.size(18.dp), tint = subTextColor.copy(alpha = 0.35f))
        }
    }
}

/*
 * Draws one clickable row of a lazy bookshelf-group list, reading the group at the given index
 * from a ReaderBookshelfGroupItem holder. The holder bundles the group list, a shared MutableState
 * holding the id of the group being moved, the view model, callbacks and colors. The invoke
 * extension compares that state with the row's own group id to decide whether the row accepts
 * clicks and whether a spinner or a check icon shows. Clicks go to a GroupClickHandler that is
 * remembered per row and built from the holder's values.
 */
package com.example.hutaoappv1.ui.reader_v2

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/** The row content of the bookshelf-group picker: the groups, the busy group and what a click needs. */
class ReaderBookshelfGroupItem(
    val items: List<ReaderBookshelfGroup>,
    val selectedGroupId: MutableState<Int?>,
    val viewModel: ReaderViewModel,
    val onResult: (Boolean, String) -> Unit,
    val scope: CoroutineScope,
    val onDismiss: () -> Unit,
    val textColor: Color,
    val accent: Color,
    val subTextColor: Color
)

/**
 * The LazyItemScope parameter is named scope and shadows the holder's CoroutineScope property, so
 * the body reads the coroutine scope as this.scope.
 */
@Composable
operator fun ReaderBookshelfGroupItem.invoke(scope: LazyItemScope, index: Int) {
    /**
     * The index must lie in 0 until items.size; otherwise items[index] throws
     * IndexOutOfBoundsException.
     */
    val group = items[index]
    // The chosen group is disabled and shows a spinner until the move finishes
    val isMoving = selectedGroupId.value == group.groupId
    /**
     * The handler is rebuilt only when one of these keys changes, and selectedGroupId is passed
     * along as the same state object rather than read here.
     */
    val clickHandler = remember(viewModel, onResult, group, this.scope, onDismiss) {
        GroupClickHandler(
            viewModel = viewModel,
            onResult = onResult,
            group = group,
            scope = this.scope,
            selectedGroupId = selectedGroupId,
            onDismiss = onDismiss
        )
    }
    /**
     * With enabled tied to isMoving, repeated taps on the row being moved are ignored, while other
     * rows stay clickable.
     */
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(textColor.copy(alpha = 0.06f))
            .clickable(enabled = !isMoving, onClick = clickHandler)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            imageVector = Icons.Filled.Folder,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = accent.copy(alpha = 0.82f)
        )
        // weight(1f) gives the text the width left between the two fixed 24dp and 18dp icons, so
        // long names are cut with an ellipsis instead of pushing the trailing icon off the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = group.groupName,
                color = textColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = group.groupDesc.takeIf { !it.isNullOrBlank() } ?: "${group.bookCount} 本书",
                color = subTextColor,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Reading isMoving here makes the trailing slot switch between the spinner and the check
        // icon whenever the shared state changes.
        if (isMoving) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = accent,
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = subTextColor.copy(alpha = 0.35f)
            )
        }
    }
}

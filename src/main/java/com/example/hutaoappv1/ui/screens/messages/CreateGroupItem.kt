/*
 * Renders one selectable friend row for the group-creation list, toggling that friend's UID in a
 * shared snapshot list. The caller builds it once with the friends, the selection list and the
 * theme colors, then invokes it for each index from a lazy list item scope. Because selectedUids
 * is a SnapshotStateList, adding or removing a UID recomposes the rows that read it, swapping the
 * trailing marker between the check label and the prompt text.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.im.data.local.ImFriendEntity
import com.example.hutaoappv1.ui.theme.HutaoAppColors

/**
 * Holds no selection state itself; choices live in the caller-owned selectedUids, so anything
 * sharing that list sees the same picks.
 */
class CreateGroupItem(
    private val items: List<ImFriendEntity>,
    private val selectedUids: SnapshotStateList<String>,
    private val colors: HutaoAppColors
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, otherwise the lookup throws IndexOutOfBoundsException.
        val friend = items[index]
        // Display name falls back from remark to nickname to UID
        val title = friend.remarkName
            .ifBlank { friend.nickname }
            .ifBlank { friend.uid }
        // Read during composition, so this row recomposes when the selection changes; membership
        // is a linear scan over the selected UIDs.
        val selected = friend.uid in selectedUids

        // Tapping toggles membership: a selected UID is removed, otherwise it is added.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { if (selected) selectedUids.remove(friend.uid) else selectedUids.add(friend.uid) }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label is the title's first character; the fixed fallback applies only when
            // remark, nickname and UID are all blank.
            MessagesAvatarCircle(
                label = title.firstOrNull()?.toString() ?: "友",
                background = Color(0xFFEAF3FF),
                textColor = Color(0xFF2F80ED),
                url = friend.avatar,
                size = 44.dp
            )

            Spacer(Modifier.width(12.dp))

            // Weight 1f gives the text column the width left over, pushing the marker to the row's
            // end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = colors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "UID: ${friend.uid}",
                    color = colors.textSecondary,
                    fontSize = 13.sp
                )
            }

            if (selected) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = "已选择",
                        tint = Color(0xFF34A853),
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "已选",
                        color = Color(0xFF34A853),
                        fontSize = 13.sp
                    )
                }
            } else {
                Text(
                    text = "点选",
                    color = colors.textHint,
                    fontSize = 13.sp
                )
            }
        }

        // Emitted after the Row, so each item ends with a full-width separator.
        HorizontalDivider(color = colors.divider)
    }
}

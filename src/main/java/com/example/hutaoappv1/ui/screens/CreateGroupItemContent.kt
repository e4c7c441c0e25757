/*
 * Draws one row of a friend picker used to build a group: it reads the friend at the given index
 * and shows an avatar, the display name and the UID. Tapping the row adds or removes that friend's
 * UID in a selection list that the caller owns and all rows share. The list is snapshot state and
 * is read during composition, so a change to it recomposes the row and switches the trailing
 * marker between the selected checkmark and the hint text.
 */
package com.example.hutaoappv1.ui.screens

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
import com.example.hutaoappv1.ui.screens.messages.MessagesAvatarCircle
import com.example.hutaoappv1.ui.theme.divider
import com.example.hutaoappv1.ui.theme.textHint
import com.example.hutaoappv1.ui.theme.textPrimary
import com.example.hutaoappv1.ui.theme.textSecondary

/**
 * Holds the full friend list and the shared selection, and renders single rows by index so a lazy
 * list can call it per item.
 */
private class CreateGroupItemContent(
    private val items: List<ImFriendEntity>,
    private val selectedUids: SnapshotStateList<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this access throws.
        val entity = items[index]
        // Remark name first, then nickname, then the bare UID
        val displayName = entity.remarkName.ifBlank { entity.nickname }.ifBlank { entity.uid }
        // Because this reads snapshot state during composition, the row redraws whenever any UID
        // is added to or removed from the list.
        val selected = selectedUids.contains(entity.uid)
        // If the chosen name is empty, there is no first character, and a fixed fallback character
        // is shown in the avatar instead.
        val avatarText = displayName.firstOrNull()?.toString() ?: "友"
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { if (selected) selectedUids.remove(entity.uid) else selectedUids.add(entity.uid) }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MessagesAvatarCircle(
                label = avatarText,
                background = Color(0xFFEAF3FF),
                textColor = Color(0xFF2F80ED),
                size = 44.dp
            )
            Spacer(Modifier.width(12.dp))
            // The weight makes the name column take all leftover width, so the trailing marker
            // stays at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = displayName,
                    fontSize = 16.sp,
                    color = textPrimary,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(4.dp))
                Text(text = "UID: ${entity.uid}", fontSize = 13.sp, color = textSecondary)
            }
            if (selected) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = "已选择",
                        modifier = Modifier.size(18.dp),
                        tint = Color(0xFF34A853)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "已选",
                        fontSize = 13.sp,
                        color = Color(0xFF34A853)
                    )
                }
            } else {
                Text(
                    text = "点选",
                    fontSize = 13.sp,
                    color = textHint
                )
            }
        }
        // The divider is emitted after the row, not inside it, so it spans the item's full width
        // below the padded content.
        HorizontalDivider(color = divider)
    }
}

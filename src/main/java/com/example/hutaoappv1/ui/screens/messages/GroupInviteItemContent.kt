/*
 * Draws one selectable friend row for a group-invite list. Each call looks up a friend by index
 * and derives its checked state from the shared selectedUids snapshot list. Because the row reads
 * that list, the rows recompose when the selection changes. The row and the checkbox each get
 * their own handler object, remembered per item.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.hutaoappv1.im.data.local.ImFriendEntity
import com.example.hutaoappv1.ui.theme.HutaoAppColors

class GroupInviteItemContent(
    private val items: List<ImFriendEntity>,
    private val selectedUids: SnapshotStateList<String>,
    private val colors: HutaoAppColors
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        // An index outside items throws, so the lazy list's item count must match items.size.
        val item = items[index]
        val checked = selectedUids.contains(item.uid)
        // The row handler is keyed on checked as well, so it is rebuilt each time this friend's
        // selection flips.
        Row(
            Modifier.fillMaxWidth()
                .clickable(onClick = remember(checked, selectedUids, item) { FriendRowClick(checked, selectedUids, item) })
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Unlike the row handler, this one is keyed only on the list and the item, so it
            // survives toggles.
            Checkbox(
                checked = checked,
                onCheckedChange = remember(selectedUids, item) { FriendCheckChange(selectedUids, item) }
            )
            Spacer(Modifier.width(10.dp))
            // Falls back from remark name to nickname to uid; for example, remark "" and nickname
            // " " give the uid.
            val title = item.remarkName.ifBlank { item.nickname }.ifBlank { item.uid }
            // The avatar gets only the title's first character.
            MessagesAvatarCircle(
                title.take(1),
                Color(0xFFEAF3FF),
                Color(0xFF2F80ED),
                item.avatar,
                size = 38.dp
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the leftover width, keeping any online label at the
            // row's end.
            Column(Modifier.weight(1f)) {
                Text(title, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text(item.uid, color = colors.textHint, fontSize = 12.sp)
            }
            if (item.isOnline) Text("在线", color = Color(0xFF07C160), fontSize = 12.sp)
        }
        HorizontalDivider(color = colors.divider)
    }
}

/*
 * Renders one member row of a lazy list by index, as a clickable rounded row with an avatar, a
 * name column and an optional online label. The caller supplies the member list, the colors and
 * the pick callback when it constructs the item, then invokes it once per list position. The row
 * resolves one display name and uses it for both the avatar letter and the title.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.hutaoappv1.im.data.local.ImGroupMemberEntity
import com.example.hutaoappv1.ui.theme.HutaoAppColors

/**
 * One member row in the group mention picker: avatar, display name, uid and online badge.
 * Tapping the row hands the member to [onPickMember].
 */
class MessagesGroupMentionPickerMemberItem(
    private val items: List<ImGroupMemberEntity>,
    private val onPickMember: (ImGroupMemberEntity) -> Unit,
    private val colors: HutaoAppColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val m = items[index]
        val clickBase = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
        // Keying on the callback and the member keeps the same lambda across recompositions until
        // either one changes, so clickable is not handed a new instance each time.
        val onClick = remember(onPickMember, m) {
            {
                onPickMember.invoke(m)
            }
        }
        // clickable comes after clip so the ripple stays inside the 12dp rounded corners, and
        // padding comes last so the 6dp lies within the tap area.
        val clickMod = clickBase
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp)
        Row(clickMod, verticalAlignment = Alignment.CenterVertically) {
            // Name falls back: display nickname -> group nickname -> nickname -> uid
            val rawDisplay = m.displayNickname.ifBlank { m.groupNickname }.ifBlank { m.nickname }
            val titleText = rawDisplay.ifBlank { m.uid }
            // The avatar shows the first character of the resolved name. For example, nickname
            // "Alice" with the other names blank gives "A".
            val avatarFallback = titleText.take(1)
            MessagesAvatarCircle(
                avatarFallback,
                colors.card,
                colors.textSecondary,
                m.avatar,
                size = 36.dp
            )
            Spacer(Modifier.width(10.dp))
            // The weight gives the name column all remaining width, which pushes the online label
            // to the row end.
            val weightModifier = Modifier.weight(1.0f)
            Column(weightModifier) {
                // This is the same fallback chain as titleText, so change both together to keep
                // the avatar letter and the title consistent.
                val titleLine = m.displayNickname
                    .ifBlank { m.groupNickname }
                    .ifBlank { m.nickname }
                    .ifBlank { m.uid }
                Text(
                    text = titleLine,
                    color = colors.textPrimary,
                    fontSize = 14.sp
                )
                // The uid is always shown under the name, so a member with no names shows the uid
                // twice.
                Text(
                    text = m.uid,
                    color = colors.textHint,
                    fontSize = 12.sp
                )
            }
            if (m.isOnline) {
                Text(
                    text = "在线",
                    color = Color(4278698336L),
                    fontSize = 12.sp
                )
            }
        }
    }
}

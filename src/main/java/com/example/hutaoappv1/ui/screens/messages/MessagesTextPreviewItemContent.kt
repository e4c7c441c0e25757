/*
 * Renders one row of the session list that can be tapped to share. Tapping runs
 * shareMessageSession with the row's session, the target URI string, the title and the shared
 * dialog and sharing flags. While the caller-owned isSharing flag is true, every row ignores taps.
 * Each row shows an avatar, the session name, a one-line preview of the last message, and a
 * divider below.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.im.data.local.ImSessionEntity
import com.example.hutaoappv1.im.repository.ImRepository
import com.example.hutaoappv1.ui.theme.HutaoAppColors
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything a row needs, so the list only passes the item scope and index; the two
 * MutableState flags are shared by every row.
 */
internal class MessagesTextPreviewItemContent(
    private val items: List<ImSessionEntity>,
    private val showShareDialog: MutableState<Boolean>,
    private val isSharing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val uriString: String,
    private val safeTitle: String,
    private val repository: ImRepository,
    private val colors: HutaoAppColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; a stale index throws IndexOutOfBoundsException.
        val item = items[index]
        // The click lambda is rebuilt only when one of these keys changes, so a recycled row never
        // shares a previous item.
        val onClick = remember(
            showShareDialog,
            isSharing,
            this@MessagesTextPreviewItemContent.scope,
            context,
            uriString,
            safeTitle,
            repository,
            item,
        ) {
            {
                shareMessageSession(
                    scope = this@MessagesTextPreviewItemContent.scope,
                    showShareDialog = showShareDialog,
                    isSharing = isSharing,
                    context = context,
                    repository = repository,
                    entity = item,
                    uriString = uriString,
                    sessionTitle = safeTitle,
                )
            }
        }
        // Tapping is disabled while isSharing is true, so a second share cannot start during one
        // in progress.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = !isSharing.value,
                    onClick = onClick,
                )
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar colours depend only on sessionId, not on the display name.
            val (c1, c2) = messagesAvatarColors(item.sessionId)
            MessagesAvatarCircle(
                label = item.displayName.firstOrNull()?.toString() ?: "聊",
                background = c1,
                textColor = c2,
                url = item.displayAvatar,
                size = 38.dp,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column the width left after the 38dp avatar and 10dp
            // spacer, so long text is cut with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.displayName.ifBlank { item.sessionId },
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = item.lastMsgContent.ifBlank { "暂无消息" },
                    color = colors.textHint,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        HorizontalDivider(color = colors.divider)
    }
}

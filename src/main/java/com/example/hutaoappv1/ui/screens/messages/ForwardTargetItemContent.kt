/*
 * Draws one row of the forward-target list in a lazy list. The session at the given index becomes
 * a display row with an avatar, a title and a one-line preview, followed by a divider. Tapping the
 * row runs a ForwardSelectedMessagesAction built from the selection, merge-mode, toast and dialog
 * states passed in. Forwarding therefore works on the same mutable states the caller holds.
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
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
 * Keeps no state of its own; every field is handed in, so each row reads and writes the caller's
 * shared states.
 */
internal class ForwardTargetItemContent(
    private val targetsList: List<ImSessionEntity>,
    private val correlationScope: CoroutineScope,
    private val mergeForwardMode: MutableState<Boolean>,
    private val chatRepository: ImRepository,
    private val chatId: String,
    private val toastMessageState: MutableState<String>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val forwardingMessage: MutableState<MessagesChatMessage?>,
    private val forwardTargetDialogVisible: MutableState<Boolean>,
    private val huTaoColors: HutaoAppColors,
    private val selectedMessages: State<List<MessagesChatMessage>>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
            // The index must lie in 0 until targetsList.size, or this lookup throws.
            val t = targetsList[index]
            val row = t.toMessagesForwardTarget()
            // Keyed on the target, its row and the shared states, so recomposing with the same
            // values reuses one action and keeps the clickable onClick stable.
            val onClick = remember(
                correlationScope,
                mergeForwardMode,
                chatRepository,
                chatId,
                t,
                toastMessageState,
                row,
                selectionMode,
                selectedMessageIds,
                forwardingMessage,
                forwardTargetDialogVisible
            ) {
                // The action receives the State of the selected messages rather than its current
                // value, so it can read the selection at click time.
                ForwardSelectedMessagesAction(
                    correlationScope,
                    chatRepository,
                    chatId,
                    selectedMessageIds,
                    t,
                    row,
                    mergeForwardMode,
                    selectedMessages,
                    toastMessageState,
                    selectionMode,
                    forwardingMessage,
                    forwardTargetDialogVisible
                )
            }
            // The padding is vertical only, with 0.dp horizontal, so the clickable row spans the
            // full list width, avatar included.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = onClick
                    )
                    .padding(horizontal = 0.dp, vertical = 10.dp)
            ) {
                MessagesAvatarCircle(
                    label = row.avatarLabel,
                    background = row.avatarColor,
                    textColor = row.avatarTextColor,
                    url = row.avatarUrl,
                    size = 38.dp
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(row.title, color = huTaoColors.textPrimary, fontSize = 15.sp)
                    // The preview is cut to one line with an ellipsis, so a long last message does
                    // not make the row taller.
                    Text(
                        row.preview,
                        color = huTaoColors.textHint,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The divider sits outside the Row, so it is not part of the clickable area.
            HorizontalDivider(color = huTaoColors.divider)
    }
}

/*
 * Draws one row of a session list. The session at the given index becomes a chat thread, and the
 * row shows that thread's avatar, title and preview. A click passes the session, its thread and
 * all held state to handleForwardSessionClick. This class never writes the mutable states or the
 * selection list itself, so any change to them comes from that handler. Each row is followed by a
 * divider.
 */
package com.example.hutaoappv1.ui.screens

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
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.hutaoappv1.im.data.local.ImSessionEntity
import com.example.hutaoappv1.im.repository.ImRepository
import com.example.hutaoappv1.ui.theme.divider
import com.example.hutaoappv1.ui.theme.textHint
import com.example.hutaoappv1.ui.theme.textPrimary

import kotlinx.coroutines.CoroutineScope

/**
 * Only items is read while drawing; every other constructor value is handed unchanged to the click
 * handler.
 */
private class MessageChatItemContent(
    private val items: List<ImSessionEntity>,
    private val coroutineScope: CoroutineScope,
    private val mergeForwardMode: MutableState<Boolean>,
    private val repository: ImRepository,
    private val chatId: String,
    private val selectedMessages: List<ChatMessage>,
    private val operationHint: MutableState<String?>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val forwardingMessage: MutableState<ChatMessage?>,
    private val showForwardTargetDialog: MutableState<Boolean>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val it = items[index]
            // One converted thread serves both the display and the sourceSession argument of the
            // click handler.
            val thread = it.toChatThread()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The lambda captures the raw session and its thread, so a click acts on
                        // the session this row was drawn from.
                        handleForwardSessionClick(
                            scope = coroutineScope,
                            session = it,
                            sourceSession = thread,
                            mergeForwardMode = mergeForwardMode,
                            repository = repository,
                            chatId = chatId,
                            selectedMessages = selectedMessages,
                            operationHint = operationHint,
                            selectionMode = selectionMode,
                            selectedMessageIds = selectedMessageIds,
                            forwardingMessage = forwardingMessage,
                            showForwardTargetDialog = showForwardTargetDialog
                        )
                    }
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                AvatarCircle(
                    label = thread.avatarLabel,
                    bgColor = thread.avatarColor,
                    textColor = thread.avatarTextColor,
                    size = 38.dp
                )
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(text = thread.title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    // The preview is limited to one line with an ellipsis, so a long message
                    // cannot make the row grow taller.
                    Text(text = thread.preview, color = textHint, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // The divider belongs to the same lazy item as the Row, so it appears under every row,
            // including the last.
            HorizontalDivider(color = divider)
    }
}

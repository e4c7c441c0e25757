/*
 * Turns stored chat entities into display messages. Command-type entries are dropped, and so are
 * entries at or before the clear point; each reply gets the entity it quotes.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.State
import com.example.hutaoappv1.im.data.local.ImMessageEntity

internal fun buildMessagesChatMessages(
    messageEntities: State<List<ImMessageEntity>>,
    clearMsgId: Long
): List<MessagesChatMessage> {
    // Entries without msgId can't be quoted. If a msgId repeats, the last one wins. Command
    // entries stay in this map.
    val byMsgId = messageEntities.value.mapNotNull { it.msgId?.let { id -> id to it } }.toMap()
    // A clearMsgId of 0 turns off hiding, and entries without a serverMsgId are kept. With
    // clearMsgId 50, id 50 is hidden and 51 shows.
    return messageEntities.value
        .filter { it.msgType != "command" }
        .map { entity ->
            entity.toMessagesChatMessage(
                replySource = entity.replyToMsgId?.let { byMsgId[it] }
            )
        }
        // Hide messages up to the point where the chat history was cleared
        .filterNot { message ->
            clearMsgId > 0L && message.serverMsgId != null && message.serverMsgId!! <= clearMsgId
        }
}

/*
 * Group invite data whose four string fields all default to empty.
 */
package com.example.hutaoappv1.ui.screens.messages

data class MessagesGroupInvitePayload(
    val ticketHash: String = "",
    val groupId: String = "",
    val groupName: String = "",
    val inviterName: String = ""
)

/*
 * Immutable value pairing a group ID with its session ID and group name.
 */
package com.example.hutaoappv1.im.repository

data class ImCreateGroupState(
    val groupId: String,
    val sessionId: String,
    val groupName: String
)

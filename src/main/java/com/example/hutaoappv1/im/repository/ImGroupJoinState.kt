/*
 * Join result where status is required; sessionId and groupName default to empty, and applyId to
 * 0.
 */
package com.example.hutaoappv1.im.repository

data class ImGroupJoinState(
    val groupId: String,
    val sessionId: String = "",
    val status: String,
    val groupName: String = "",
    val applyId: Long = 0
)

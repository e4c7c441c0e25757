/*
 * An immutable value holding a member's uid, profile fields, numeric role with name, and global
 * flag.
 */
package com.example.hutaoappv1.ui.screens

internal data class ModerationMember(
    val uid: String,
    val nickname: String,
    val avatar: String,
    val role: Int,
    val roleName: String,
    val isGlobal: Boolean
)

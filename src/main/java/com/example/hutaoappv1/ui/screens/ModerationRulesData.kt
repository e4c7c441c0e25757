/*
 * Holds one category's rule text plus the updater's nickname, avatar and update time.
 */
package com.example.hutaoappv1.ui.screens

internal data class ModerationRulesData(
    val cateId: Int,
    val cateName: String,
    val rules: String,
    val updateNickname: String,
    val updateAvatar: String,
    val updateTime: String
)

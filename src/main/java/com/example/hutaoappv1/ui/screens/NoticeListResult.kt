/*
 * Bundles a list of BbsNoticeItem with totalPages, an autoReadApplied flag and clearedUnreadCount.
 */
package com.example.hutaoappv1.ui.screens

data class NoticeListResult(
    val list: List<BbsNoticeItem>,
    val totalPages: Int,
    val autoReadApplied: Boolean,
    val clearedUnreadCount: Int
)

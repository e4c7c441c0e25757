package com.example.hutaoappv1.ui.reader_v3.dp

/**
 * 勋章展示信息。
 */
data class DpBadgeInfo(
    val name: String,
    val icon: String
)

package com.example.hutaoappv1.ui.reader_v3.comment

/** 徽章信息（可为空） */
data class BadgeInfo(
    val name: String,
    val icon: String,
)

/*
 * Pairs a badge name with its icon string as plain data.
 */
package com.example.hutaoappv1.ui.reader_v2.comment

data class BadgeInfo(
    val name: String,
    val icon: String
)

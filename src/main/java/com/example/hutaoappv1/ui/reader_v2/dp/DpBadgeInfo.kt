/*
 * Holds a badge's name and icon strings as an immutable value.
 */
package com.example.hutaoappv1.ui.reader_v2.dp

data class DpBadgeInfo(
    val name: String,
    val icon: String
)

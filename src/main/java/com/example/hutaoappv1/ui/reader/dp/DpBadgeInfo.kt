/*
 * Pairs a badge name with an icon string; a DpItem may carry one.
 */
package com.example.hutaoappv1.ui.reader.dp

data class DpBadgeInfo(
    val name: String,
    val icon: String
)

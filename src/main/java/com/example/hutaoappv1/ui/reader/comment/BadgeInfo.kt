/*
 * Holds a badge's name and icon; comments carry one optionally.
 */
package com.example.hutaoappv1.ui.reader.comment

data class BadgeInfo(
    val name: String,
    val icon: String
)

/*
 * Pairs a notice subtitle with its time text, both defaulting to empty.
 */
package com.example.hutaoappv1.ui.screens

data class NoticePreviewEntry(
    val subtitle: String = "",
    val time: String = ""
)

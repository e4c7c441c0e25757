/*
 * Points to one attachment by its raw value and display URL.
 */
package com.example.hutaoappv1.ui.screens

data class ProblemFeedbackImageRef(
    val rawValue: String,
    val displayUrl: String,
    val previewUrl: String = "",
    val kind: String = "image",
)

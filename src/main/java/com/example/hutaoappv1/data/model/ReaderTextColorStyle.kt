/*
 * Holds the reader's text colour settings: a mode, a solid hex colour, and a two-stop gradient
 * with its direction.
 */
package com.example.hutaoappv1.data.model

data class ReaderTextColorStyle(
    val mode: TextColorMode = TextColorMode.FOLLOW_BACKGROUND,
    val solidHex: String = "#4A3F2F",
    val gradientStartHex: String = "#4A3F2F",
    val gradientEndHex: String = "#BB6BD9",
    val gradientDirection: TextGradientDirection = TextGradientDirection.VERTICAL
)

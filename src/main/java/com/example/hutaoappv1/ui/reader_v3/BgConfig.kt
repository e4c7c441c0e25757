/*
 * Immutable background appearance settings that default to fully opaque black with no blur.
 */
package com.example.hutaoappv1.ui.reader_v3

data class BgConfig(
    val colorMode: String = "black",
    val blur: String = "none",
    val opacity: Float = 1f
)

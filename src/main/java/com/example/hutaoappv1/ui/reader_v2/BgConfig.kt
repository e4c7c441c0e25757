/*
 * Immutable background settings that default to black, no blur and full opacity.
 */
package com.example.hutaoappv1.ui.reader_v2

data class BgConfig(val colorMode: String = "black", val blur: String = "none", val opacity: Float = 1f)

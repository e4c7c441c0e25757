/*
 * Line-height choices, each pairing a line-spacing multiplier with its display label.
 */
package com.example.hutaoappv1.data.model

enum class LineHeightPreset(val multiplier: Float, val label: String) {
    COMPACT(1.2f, "紧凑"),
    MEDIUM(1.5f, "适中"),
    LOOSE(1.8f, "宽松"),
    VERY_LOOSE(2.2f, "很宽")
}

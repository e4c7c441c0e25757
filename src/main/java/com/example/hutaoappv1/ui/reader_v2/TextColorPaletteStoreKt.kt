/*
 * Turns a text color style into a short share code and back again, and builds a default palette
 * name. parseTextColorShareCode accepts the three written forms and also a bare hex color, and it
 * changes only the fields that a code names on the base style. The palette store uses defaultName
 * when a name is blank.
 */
@file:JvmName("TextColorPaletteStoreKt")

package com.example.hutaoappv1.ui.reader_v2

import com.example.hutaoappv1.data.model.ReaderTextColorStyle
import com.example.hutaoappv1.data.model.TextColorMode
import com.example.hutaoappv1.data.model.TextGradientDirection

// Share code forms: "F", "S:#RRGGBB[AA]", "G:<V|H|DD|DU>:#start:#end"
fun textColorShareCode(style: ReaderTextColorStyle): String {
    // Produces the F, S and G forms that parseTextColorShareCode reads back.
    return when (style.mode) {
        TextColorMode.FOLLOW_BACKGROUND -> "F"
        // solidHex is written unchecked, so the code parses back only if it is #RRGGBB or
        // #RRGGBBAA.
        TextColorMode.SOLID -> "S:${style.solidHex}"
        TextColorMode.GRADIENT -> {
            val dir = when (style.gradientDirection) {
                TextGradientDirection.VERTICAL -> "V"
                TextGradientDirection.HORIZONTAL -> "H"
                TextGradientDirection.DIAGONAL_DOWN -> "DD"
                TextGradientDirection.DIAGONAL_UP -> "DU"
            }
            "G:$dir:${style.gradientStartHex}:${style.gradientEndHex}"
        }
    }
}

fun parseTextColorShareCode(raw: String, base: ReaderTextColorStyle): ReaderTextColorStyle? {
    val text = raw.trim()
    // A bare hex such as "#ff8800" becomes a solid color "#FF8800".
    if (text.matches(Regex("^#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?$"))) {
        return base.copy(mode = TextColorMode.SOLID, solidHex = text.uppercase())
    }
    if (text.equals("F", true)) {
        return base.copy(mode = TextColorMode.FOLLOW_BACKGROUND)
    }
    if (text.startsWith("S:", ignoreCase = true)) {
        // Everything after the first colon is trimmed, so "S: #00ff00" still parses.
        val hex = text.substringAfter(":").trim()
        if (hex.matches(Regex("^#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?$"))) {
            return base.copy(mode = TextColorMode.SOLID, solidHex = hex.uppercase())
        }
    }
    if (text.startsWith("G:", ignoreCase = true)) {
        // "G:H:#112233:#445566" splits into four parts: the tag, the direction, the start and the
        // end. Any extra colon changes the count, and the result falls through to null.
        val parts = text.split(":")
        if (parts.size == 4) {
            val direction = when (parts[1].uppercase()) {
                "V" -> TextGradientDirection.VERTICAL
                "H" -> TextGradientDirection.HORIZONTAL
                "DD" -> TextGradientDirection.DIAGONAL_DOWN
                "DU" -> TextGradientDirection.DIAGONAL_UP
                else -> null
            }
            val start = parts[2].trim()
            val end = parts[3].trim()
            // An unknown direction or a bad hex at either end rejects the whole code rather than
            // applying part of it.
            if (direction != null &&
                start.matches(Regex("^#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?$")) &&
                end.matches(Regex("^#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?$"))
            ) {
                return base.copy(
                    mode = TextColorMode.GRADIENT,
                    gradientStartHex = start.uppercase(),
                    gradientEndHex = end.uppercase(),
                    gradientDirection = direction
                )
            }
        }
    }
    // This is also reached for empty input.
    return null
}

internal fun defaultName(style: ReaderTextColorStyle): String {
    return when (style.mode) {
        TextColorMode.FOLLOW_BACKGROUND -> "跟随背景"
        TextColorMode.SOLID -> "纯色 ${style.solidHex}"
        TextColorMode.GRADIENT -> "渐变 ${style.gradientStartHex}"
    }
}

/*
 * Converts a text color style to and from a short share code, and builds a default palette name.
 * textColorShareCode writes only the mode and its colors. parseTextColorShareCode applies them
 * onto a base style, and every other field is kept from base. savePalette calls defaultName when
 * the given name is blank.
 */
@file:JvmName("TextColorPaletteStoreKt")

package com.example.hutaoappv1.ui.reader_v3

import com.example.hutaoappv1.data.model.ReaderTextColorStyle
import com.example.hutaoappv1.data.model.TextColorMode
import com.example.hutaoappv1.data.model.TextGradientDirection

/**
 * 分享码：[F] | [S:#RRGGBB] / [S:#RRGGBBAA] | [G:DIR:#RRGGBB:#RRGGBB]
 *
 * DIR ∈ [V H DD DU]。仅覆盖颜色字段（模式 + 渐变方向 + 两端色 + 单色），
 * 其余字段沿用 base。
 */
fun textColorShareCode(style: ReaderTextColorStyle): String = when (style.mode) {
    TextColorMode.FOLLOW_BACKGROUND -> "F"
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

/** 解析分享码；非法输入返回 null。 */
fun parseTextColorShareCode(raw: String, base: ReaderTextColorStyle): ReaderTextColorStyle? {
    val code = raw.trim()
    // A bare hex with six or eight digits, such as #ff8800 or #ff880080, is taken as a solid color
    // and uppercased, giving #FF8800.
    if (code.matches(Regex("^#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?$"))) {
        return base.copy(mode = TextColorMode.SOLID, solidHex = code.uppercase())
    }
    if (code.equals("F", true)) {
        return base.copy(mode = TextColorMode.FOLLOW_BACKGROUND)
    }
    if (code.startsWith("S:", true)) {
        // substringAfter keeps everything after the first colon, so S:#112233 gives #112233. A bad
        // hex falls through the later checks and the function returns null.
        val hex = code.substringAfter(":").trim()
        if (hex.matches(Regex("^#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?$")))
            return base.copy(mode = TextColorMode.SOLID, solidHex = hex.uppercase())
    }
    if (code.startsWith("G:", true)) {
        // Splitting on every colon turns G:dd:#000000:#ffffff into four parts and a diagonal-down
        // gradient. An extra or missing colon changes the count and the code is rejected.
        val p = code.split(":")
        if (p.size == 4) {
            val dir = when (p[1].uppercase()) {
                "V" -> TextGradientDirection.VERTICAL
                "H" -> TextGradientDirection.HORIZONTAL
                "DD" -> TextGradientDirection.DIAGONAL_DOWN
                "DU" -> TextGradientDirection.DIAGONAL_UP
                else -> null
            }
            val s = p[2].trim()
            val e = p[3].trim()
            if (dir != null
                && s.matches(Regex("^#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?$"))
                && e.matches(Regex("^#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?$"))
            ) {
                return base.copy(
                    mode = TextColorMode.GRADIENT,
                    gradientStartHex = s.uppercase(),
                    gradientEndHex = e.uppercase(),
                    gradientDirection = dir
                )
            }
        }
    }
    return null
}

internal fun defaultName(style: ReaderTextColorStyle): String = when (style.mode) {
    TextColorMode.FOLLOW_BACKGROUND -> "跟随背景"
    // Solid and gradient names include a hex value. The gradient name uses only its start color.
    TextColorMode.SOLID -> "纯色 ${style.solidHex}"
    TextColorMode.GRADIENT -> "渐变 ${style.gradientStartHex}"
}

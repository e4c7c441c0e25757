/*
 * Defines the fixed reader colour themes, each pairing opaque page background and text colours
 * with menu colours. NIGHT is the only theme whose menu background differs from its page
 * background; the others reuse page colours for the menu.
 */
package com.example.hutaoappv1.data.model

import androidx.compose.ui.graphics.Color

enum class ReaderTheme(
    val label: String,
    val bgColor: Color,
    val textColor: Color,
    val menuBg: Color,
    val menuText: Color
) {
    DEFAULT("\u9ed8\u8ba4", Color.White, Color(0xFF1A1A1A), Color.White, Color(0xFF1A1A1A)),
    EYE_CARE("\u62a4\u773c", Color(0xFFF5EDDC), Color(0xFF4A3F2F), Color(0xFFF5EDDC), Color(0xFF4A3F2F)),
    PARCHMENT("\u7f8a\u76ae\u7eb8", Color(0xFFF0D9A0), Color(0xFF4A3F2F), Color(0xFFF0D9A0), Color(0xFF4A3F2F)),
    LIGHT_GRAY("\u6d45\u7070", Color(0xFFE8E8E8), Color(0xFF333333), Color(0xFFE8E8E8), Color(0xFF333333)),
    NIGHT("\u591c\u95f4", Color(0xFF1A1A1A), Color(0xFFB0B0B0), Color(0xFF2A2A2A), Color(0xFFB0B0B0))
}

package com.example.hutaoappv1.data.model

/**
 * 文字颜色模式。
 */
enum class TextColorMode {
    /**
     * Selects how text is coloured; only one mode applies.
     */
    FOLLOW_BACKGROUND, // 跟随背景
    SOLID, // 纯色
    GRADIENT // 渐变
}

package com.example.hutaoappv1.data.model

/**
 * 文字下划线样式。
 */
enum class UnderlineStyle {
    /**
     * NONE means no underline is drawn.
     */
    NONE,    // 无
    SOLID,   // 实线
    DASHED,  // 虚线
    DOTTED   // 点线
}

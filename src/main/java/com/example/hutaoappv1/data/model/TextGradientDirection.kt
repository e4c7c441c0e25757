package com.example.hutaoappv1.data.model

/**
 * 文字渐变方向。
 */
enum class TextGradientDirection {
    /**
     * Direction along which a gradient text colour runs.
     */
    VERTICAL,       // 上下渐变
    HORIZONTAL,     // 左右渐变
    DIAGONAL_DOWN,  // 左上到右下渐变
    DIAGONAL_UP     // 左下到右上渐变
}

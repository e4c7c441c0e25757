/*
 * Both functions move the offset at once with snapTo, clamped so the row slides left at most the
 * given width and never right of rest.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun dragSwipe(offsetX: Animatable<Float, AnimationVector1D>, d: Float, revealPx: Float) {
    // For example, revealPx 200, value -150 and d -80 give -230, which is clamped to -200.
    offsetX.snapTo((offsetX.value + d).coerceIn(-revealPx, 0f))
}

/**
 * 手指拖动时更新 offsetX。
 *
 * 更新后限制在 [-deleteButtonWidthPx, 0] 范围内。
 */
internal suspend fun dragDeleteSwipe(
    offsetX: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    deleteButtonWidthPx: Float,
) {
    val newOffset = (offsetX.value + dragAmount).coerceIn(-deleteButtonWidthPx, 0f)
    offsetX.snapTo(newOffset)
}

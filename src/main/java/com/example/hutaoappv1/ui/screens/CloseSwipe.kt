/*
 * Suspends while animating the offset back to zero over 200 ms, then runs onHide.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * 强制收起滑动到 0（删除按钮完全隐藏）。
 */
internal suspend fun closeSwipe(
    offsetX: Animatable<Float, AnimationVector1D>,
    onHide: () -> Unit,
) {
    offsetX.animateTo(0f, tween(200))
    // Skipped if the coroutine is cancelled mid-animation, because animateTo then throws.
    onHide()
}

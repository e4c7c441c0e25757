/*
 * On release, each function animates the row over 200 ms to fully open or back to 0, then fires
 * the matching callback, so callers see the final state only after motion ends.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun settleSwipe(
    offsetX: Animatable<Float, AnimationVector1D>,
    revealPx: Float,
    onReveal: () -> Unit,
    onHide: () -> Unit
) {
    // The row opens once it is past 30% of the reveal width; with revealPx 200 the threshold is
    // -60, so -70 opens and -50 closes.
    val threshold = -revealPx * 0.3f
    if (offsetX.value < threshold) {
        offsetX.animateTo(-revealPx, animationSpec = tween(200))
        onReveal()
    } else {
        offsetX.animateTo(0f, animationSpec = tween(200))
        onHide()
    }
}

/**
 * 手指松开后根据当前偏移和 deleteButtonWidthPx 阈值，动画到"已露出删除按钮"或"回弹收起"。
 *
 *  - 偏移 < -deleteButtonWidthPx * 0.4f：动画到 -deleteButtonWidthPx（完全露出删除按钮），并触发 onReveal
 *  - 否则：回弹到 0，并触发 onHide
 */
internal suspend fun settleDeleteSwipe(
    offsetX: Animatable<Float, AnimationVector1D>,
    deleteButtonWidthPx: Float,
    onReveal: () -> Unit,
    onHide: () -> Unit,
) {
    if (offsetX.value < -deleteButtonWidthPx * 0.4f) {
        offsetX.animateTo(-deleteButtonWidthPx, tween(200))
        onReveal()
    } else {
        offsetX.animateTo(0f, tween(200))
        onHide()
    }
}

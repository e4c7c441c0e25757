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
    // The row snaps open once it is dragged past 30% of the reveal width; for example, with
    // revealPx = 200 the threshold is -60, so -61 opens and -59 closes.
    val threshold = -revealPx * 0.3f
    if (offsetX.value < threshold) {
        offsetX.animateTo(-revealPx, animationSpec = tween(200))
        // The callback fires only after the 200ms animation finishes, so state changes follow the
        // visual settle.
        onReveal()
    } else {
        offsetX.animateTo(0f, animationSpec = tween(200))
        onHide()
    }
}

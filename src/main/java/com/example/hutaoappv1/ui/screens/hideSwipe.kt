/*
 * Animates the row back to 0 over 200 ms and calls onHide only after that animation finishes.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun hideSwipe(offsetX: Animatable<Float, AnimationVector1D>, onHide: () -> Unit) {
    offsetX.animateTo(0f, animationSpec = tween(200))
    onHide()
}

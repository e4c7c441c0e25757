package com.example.hutaoappv1.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun dragSwipe(offsetX: Animatable<Float, AnimationVector1D>, d: Float, revealPx: Float) {
    // Clamping keeps the offset between fully revealed (-revealPx) and closed (0), so a drag never
    // overshoots either way.
    offsetX.snapTo((offsetX.value + d).coerceIn(-revealPx, 0f))
}

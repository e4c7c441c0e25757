/*
 * Runs a message's entrance animation, moving its progress to 1 over 300 ms with fast-out-slow-in
 * easing.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private class PlayEntranceLambda(
    private val playEntrance: Boolean,
    private val entrance: Animatable<Float, AnimationVector1D>
) {
    suspend fun execute() {
        // Skips when the entrance is disabled or already at 1, so a finished animation is not
        // restarted.
        if (!(playEntrance && entrance.value < 1f)) return
        entrance.animateTo(1f, animationSpec = tween(300, easing = FastOutSlowInEasing))
    }
}

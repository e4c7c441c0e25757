/*
 * Maps an entrance progress from 0 to 1 onto a message's graphics layer, so the message fades in,
 * grows and slides into place.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.dp

private class EntranceGraphicsLayerLambda(
    private val entrance: Animatable<Float, AnimationVector1D>,
    private val message: MessagesChatMessage
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        val value = entrance.value
        graphicsLayer.alpha = value
        // Scale goes from 0.9 at progress 0 to 1.0 at progress 1, and a progress of 0.5 gives
        // 0.95.
        val scale = 0.9f + (value * 0.1f)
        graphicsLayer.scaleX = scale
        graphicsLayer.scaleY = scale
        // The message starts 16dp below its resting spot and has no offset at progress 1.
        graphicsLayer.translationY = (1f - value) * with(graphicsLayer) { 16.dp.toPx() }
        // The pivot is the bottom-right corner for the user's own messages and the bottom-left
        // corner for others.
        graphicsLayer.transformOrigin = TransformOrigin(if (message.isSelf) 1f else 0f, 1f)
    }
}

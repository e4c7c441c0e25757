/*
 * Graphics-layer block that draws content at 85 percent of its size on both axes, without changing
 * its layout size.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.ui.graphics.GraphicsLayerScope

internal object ScaleGraphicsLayer : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = 0.85f
        graphicsLayer.scaleY = 0.85f
    }
}

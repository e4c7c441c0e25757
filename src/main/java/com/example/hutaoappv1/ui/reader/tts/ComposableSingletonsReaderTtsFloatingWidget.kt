/*
 * Holds one prebuilt composable lambda that draws a 19 dp close icon in white at 82% alpha, with a
 * null content description so accessibility services treat it as decorative.
 */
package com.example.hutaoappv1.ui.reader.tts

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object `ComposableSingletons$ReaderTtsFloatingWidgetKt` {
    // Close icon of the floating widget
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = Color.White.copy(alpha = 0.82f)
        )
    }
}

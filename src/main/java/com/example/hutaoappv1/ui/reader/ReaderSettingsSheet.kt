/*
 * Lays out the settings as a bottom panel over a dimming scrim. Both rows get the same config,
 * text colours and save callback, so whatever they change lands in viewModel.config and is
 * persisted the same way.
 */
package com.example.hutaoappv1.ui.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.hutaoappv1.data.model.ReaderConfigStore
import com.example.hutaoappv1.ui.reader_v3.LayoutSettings
import com.example.hutaoappv1.ui.reader_v3.ThemeSettings

/**
 * Reader v1's settings: reader v3's typography (字号, 行距, 段距, 字距, 边距, indent, reading mode) and
 * theme rows, which take v1's ReaderConfig. Every change is saved through ReaderConfigStore.
 */
@Composable
fun ReaderSettingsSheet(viewModel: ReaderViewModel, onDismiss: () -> Unit) {
    val config = viewModel.config
    // Secondary text is the main text colour at 55% alpha.
    val sub = config.textColor.copy(alpha = 0.55f)
    // A lambda rather than a call: each invocation saves the whole config as it stands at that
    // moment.
    val save = { ReaderConfigStore.save(config) }
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
    ) {
        // Same scrim-and-panel pattern as the catalogue: the panel's empty click handler swallows
        // taps, so only taps outside it dismiss.
        LazyColumn(
            Modifier.fillMaxWidth().fillMaxHeight(0.62f).align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).background(config.opaqueBackgroundColor)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { LayoutSettings(config, config.textColor, sub, save) }
            item { ThemeSettings(config, config.textColor, sub, save) }
        }
    }
}

/*
 * Decides whether the home screen renders dark by combining the user's stored theme mode with the
 * system setting, then picks one of two fixed HomeV2Colors palettes. isHomeV2DarkMode collects
 * AppThemeModeStore.mode as Compose state, so changing the stored mode recomposes every caller,
 * and rememberHomeV2Colors builds on that result.
 */
package com.example.hutaoappv1.ui.v2.home

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color

import com.example.hutaoappv1.ui.theme.AppThemeMode
import com.example.hutaoappv1.ui.theme.AppThemeModeStore

@Composable
fun isHomeV2DarkMode(): Boolean {
    // collectAsState with no initial value starts from the flow's current value, so the first
    // frame already uses the stored mode.
    val state = AppThemeModeStore.mode.collectAsState()
    // Read on every composition, before the when, so this composable call happens whatever the
    // mode is.
    val systemDark = isSystemInDarkTheme()
    // The when is exhaustive over AppThemeMode, so adding a mode will not compile until it is
    // handled here.
    return when (state.value) {
        AppThemeMode.SYSTEM -> systemDark
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
}

@Composable
internal fun rememberHomeV2Colors(): HomeV2Colors {
    val dark = isHomeV2DarkMode()
    return if (dark) darkHomeV2Colors() else lightHomeV2Colors()
}

/**
 * Arguments are positional and must follow the HomeV2Colors constructor order; the dark list keeps
 * the same order, so each position pairs up between themes.
 */
private fun lightHomeV2Colors() = HomeV2Colors(
    Color(0xFF4336A0),
    Color(0xFF6458D2),
    Color(0xFFDDD6FF),
    Color(0xFFFAF8FF),
    1f,
    Color.White,
    Color.White.copy(alpha = 0.34f),
    Color(0xFF39325E),
    Color(0xFF5B5284),
    Color(0xFF9F99B6),
    Color.White.copy(alpha = 0.88f),
    Color.White.copy(alpha = 0.72f),
    Color.White.copy(alpha = 0.48f),
    Color(0xFFAF8EFF),
    Color(0xFF6E4FE2),
    Color(0xFF5C42D0),
    Color(0xFFFFFFFF),
    Color(0xFF787880).copy(alpha = 0.12f),
    Color(0xFF3C3C43).copy(alpha = 0.29f),
    Color(0xFF3C3C43).copy(alpha = 0.6f),
    Color(0xFF3C3C43).copy(alpha = 0.3f),
    Color.Black.copy(alpha = 0.16f),
    Color.White.copy(alpha = 0.92f),
    Color(0xFFFFF7E0),
    Color(0xFFF2D47A),
    Color(0xFFFF8A00),
    false,
)

/**
 * Differs from the light list in value at every slot except a few shared whites and the orange,
 * including the float (0.32f against 1f) and the trailing flag (true).
 */
private fun darkHomeV2Colors() = HomeV2Colors(
    Color(0xFF2E2358),
    Color(0xFF281F4A),
    Color(0xFF19152A),
    Color(0xFF100E18),
    0.32f,
    Color.White,
    Color.White.copy(alpha = 0.34f),
    Color(0xFFECEAF6),
    Color(0xFFB2ACC8),
    Color(0xFF807A96),
    Color(0xFF282438).copy(alpha = 0.92f),
    Color.White.copy(alpha = 0.14f),
    Color.White.copy(alpha = 0.10f),
    Color(0xFFA282F8),
    Color(0xFF7C5CEC),
    Color(0xFF684ADC),
    Color(0xFF1C1C1E),
    Color(0xFF787880).copy(alpha = 0.24f),
    Color(0xFF545458).copy(alpha = 0.6f),
    Color(0xFFEBEBF5).copy(alpha = 0.6f),
    Color(0xFFEBEBF5).copy(alpha = 0.3f),
    Color.White.copy(alpha = 0.16f),
    Color(0xFF2A2A2E).copy(alpha = 0.94f),
    Color(0xFF332912),
    Color(0xFF856624),
    Color(0xFFFF8A00),
    true,
)

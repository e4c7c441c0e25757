/*
 * Chooses the profile screens' sixteen-color palette from the app's stored theme mode.
 * rememberProfileV2Colors asks isProfileV2DarkMode, which reads AppThemeModeStore.mode as Compose
 * state so that callers recompose when the mode changes. It then returns the dark or the light
 * palette. Both builders pass their colors by position, so their order must match the
 * ProfileV2Colors constructor.
 */
package com.example.hutaoappv1.ui.v2.profile

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color

import com.example.hutaoappv1.ui.theme.AppThemeMode
import com.example.hutaoappv1.ui.theme.AppThemeModeStore

@Composable
fun rememberProfileV2Colors(): ProfileV2Colors {
    return if (isProfileV2DarkMode()) {
        darkProfileV2Colors()
    } else {
        lightProfileV2Colors()
    }
}

@Composable
fun isProfileV2DarkMode(): Boolean {
    val themeMode by AppThemeModeStore.mode.collectAsState()
    // This is read on every path, but only the SYSTEM branch uses it.
    val systemDarkTheme = isSystemInDarkTheme()
    // The when has no else, so it compiles only while these three cases cover every AppThemeMode.
    // A new mode has to be added here.
    return when (themeMode) {
        AppThemeMode.DARK -> true
        AppThemeMode.LIGHT -> false
        AppThemeMode.SYSTEM -> systemDarkTheme
    }
}

private fun lightProfileV2Colors(): ProfileV2Colors {
    // Colors are ARGB with alpha first: 0xF0FCFAFF is cardFill at 240/255 opacity, about 94%. The
    // sixteenth value, the opaque 0xFF7C5CFF, becomes accent.
    return ProfileV2Colors(
        Color(0xFFA996FF),
        Color(0xFFD9CFFF),
        Color(0xFFEEE9FF),
        Color(0xFFFAF8FF),
        Color(0xF0FCFAFF),
        Color(0xF0FFFFFF),
        Color(0xD1F1E9FF),
        Color.White.copy(alpha = 0.46f),
        Color.White.copy(alpha = 0.84f),
        Color(0xFF151827),
        Color(0xFF565B78),
        Color(0xC26D6B80),
        Color(0x9E9693A8),
        Color.White.copy(alpha = 0.48f),
        Color(0x5CCEC8E0),
        Color(0xFF7C5CFF),
    )
}

private fun darkProfileV2Colors(): ProfileV2Colors {
    // The order is the same as the light palette. The layers are more translucent here, for
    // example cardHighlight 0x12E0DAFF at 18/255, about 7% opacity.
    return ProfileV2Colors(
        Color(0xFF181626),
        Color(0xFF221F36),
        Color(0xFF171826),
        Color(0xFF0D0F18),
        Color(0xF0232234),
        Color(0x803F3B5B),
        Color(0xDB181826),
        Color(0x12E0DAFF),
        Color(0x2E9C8FFF),
        Color(0xFFDCD8F0),
        Color(0xFFB8B1D2),
        Color(0xC7948CB0),
        Color(0xA880789E),
        Color(0x42534B7A),
        Color(0x3D756C9D),
        Color(0xFFB0A3E8),
    )
}

/**
 * The V2 profile pages' palette: page gradient, card layers, four text levels, pill, divider and
 * accent, in the order the palettes above list them.
 */
class ProfileV2Colors(
    val backgroundTop: Color,
    val backgroundUpperMiddle: Color,
    val backgroundLowerMiddle: Color,
    val backgroundBottom: Color,
    val cardFill: Color,
    val cardGradientStart: Color,
    val cardGradientEnd: Color,
    val cardHighlight: Color,
    val cardStroke: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val tertiaryText: Color,
    val subtleText: Color,
    val pillFill: Color,
    val divider: Color,
    val accent: Color,
)

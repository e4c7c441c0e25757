/*
 * Defines a light palette and a dark palette as HutaoAppColors instances and exposes the current
 * one through the LocalAppColors composition local. It also provides fixed light colours for
 * screens outside the theme, and composable getters that read fields of the current palette.
 * Hutaoappv1Theme chooses which palette is provided; outside it, the light palette applies.
 */
package com.example.hutaoappv1.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Fixed light-palette colours, for screens that do not follow the theme mode.
val TextPrimary = Color(0xFF1A1A1A)
val TextSecondary = Color(0xFF666666)
val TextHint = Color(0xFF999999)
val CardGray = Color(0xFFF5F5F5)
val ButtonBlack = Color(0xFF1A1A1A)

/**
 * The app-wide palette, provided by Hutaoappv1Theme through LocalAppColors for the current mode.
 */
class HutaoAppColors(
    val background: Color,
    val surface: Color,
    val card: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textHint: Color,
    val divider: Color,
    val buttonPrimary: Color,
    val buttonOnPrimary: Color,
)

/**
 * The light palette reuses the fixed top-level colours, so in light mode a fixed-colour screen and
 * a themed screen match.
 */
internal val LightAppColors = HutaoAppColors(
    background = Color(0xFFF7F7F8),
    surface = Color.White,
    card = CardGray,
    textPrimary = TextPrimary,
    textSecondary = TextSecondary,
    textHint = TextHint,
    divider = Color(0xFFE8E8E8),
    buttonPrimary = ButtonBlack,
    buttonOnPrimary = Color.White,
)

/**
 * Dark palette: the button stays a dark fill with white text, since some callers pair
 * buttonBlack with a fixed Color.White content colour.
 */
internal val DarkAppColors = HutaoAppColors(
    background = Color(0xFF121212),
    surface = Color(0xFF1E1E1E),
    card = Color(0xFF2A2A2C),
    textPrimary = Color(0xFFEDEDED),
    textSecondary = Color(0xFFB0B0B0),
    textHint = Color(0xFF808080),
    divider = Color(0xFF333333),
    buttonPrimary = Color(0xFF48484F),
    buttonOnPrimary = Color.White,
)

// Defaults to the light palette so a composable outside Hutaoappv1Theme still gets colours.
val LocalAppColors = staticCompositionLocalOf { LightAppColors }

// Mode-aware shortcuts for callers that use the colours bare.
val textPrimary: Color
    /**
     * Reading LocalAppColors.current makes each getter usable only from composable code. Because
     * the local is static, changing the provided palette recomposes all content under the
     * provider.
     */
    @Composable get() = LocalAppColors.current.textPrimary

val textSecondary: Color
    @Composable get() = LocalAppColors.current.textSecondary

val textHint: Color
    @Composable get() = LocalAppColors.current.textHint

val divider: Color
    @Composable get() = LocalAppColors.current.divider

// The primary button fill; named for its light-mode look.
val buttonBlack: Color
    @Composable get() = LocalAppColors.current.buttonPrimary

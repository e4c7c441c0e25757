/*
 * Resolves the stored theme mode against the device setting to pick one palette. It provides that
 * palette as LocalAppColors and builds a Material colour scheme from the same fields, so the app's
 * own colours and Material components always follow the same mode.
 */
package com.example.hutaoappv1.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

/**
 * The app theme: SYSTEM follows the device setting, LIGHT and DARK override it. Provides
 * LocalAppColors and a matching MaterialTheme colour scheme.
 */
@Composable
fun Hutaoappv1Theme(content: @Composable () -> Unit) {
    val themeMode by AppThemeModeStore.mode.collectAsState()
    // Read on every pass, so switching back to SYSTEM uses the current device setting at once.
    val systemDark = isSystemInDarkTheme()
    val dark = when (themeMode) {
        AppThemeMode.SYSTEM -> systemDark
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    val appColors = if (dark) DarkAppColors else LightAppColors
    val colorScheme = if (dark) {
        // Material's primary is light on dark here, so indicators and switches stay visible; the
        // app's own button fill (buttonPrimary) stays dark because callers pair it with white text.
        darkColorScheme(
            primary = appColors.textPrimary,
            onPrimary = appColors.background,
            background = appColors.background,
            onBackground = appColors.textPrimary,
            surface = appColors.surface,
            onSurface = appColors.textPrimary,
            onSurfaceVariant = appColors.textSecondary,
            outlineVariant = appColors.divider,
        )
    } else {
        // In light mode Material's primary is the dark button fill with white content, so Material
        // buttons match the app's own buttons.
        lightColorScheme(
            primary = appColors.buttonPrimary,
            onPrimary = appColors.buttonOnPrimary,
            background = appColors.background,
            onBackground = appColors.textPrimary,
            surface = appColors.surface,
            onSurface = appColors.textPrimary,
            onSurfaceVariant = appColors.textSecondary,
            outlineVariant = appColors.divider,
        )
    }
    // Colours that neither scheme sets keep Material's defaults.
    CompositionLocalProvider(LocalAppColors provides appColors) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}

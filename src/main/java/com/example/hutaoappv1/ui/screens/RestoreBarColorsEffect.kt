package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/**
 * Saved colours are nullable; a null colour leaves that bar unchanged on dispose.
 */
class RestoreBarColorsEffect(
    private val oldStatusBarColor: Int?,
    private val oldNavBarColor: Int?,
    private val window: android.view.Window?,
) : DisposableEffectResult {

    // Puts back the system bar colours saved before the effect started.
    override fun dispose() {
        // If the window is null, neither colour is restored and no error is raised.
        oldStatusBarColor?.let { window?.setStatusBarColor(it) }
        oldNavBarColor?.let { window?.setNavigationBarColor(it) }
    }
}

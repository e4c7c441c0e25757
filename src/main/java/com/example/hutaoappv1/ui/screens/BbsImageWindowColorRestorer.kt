/*
 * Compose effect result that, on dispose, puts back the saved status and navigation bar colors of
 * an image screen's window.
 */
package com.example.hutaoappv1.ui.screens

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

class BbsImageWindowColorRestorer(
    private val oldStatusBarColor: Int?,
    private val oldNavBarColor: Int?,
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        // A null saved color or null window leaves that bar unchanged.
        oldStatusBarColor?.let { window?.statusBarColor = it }
        oldNavBarColor?.let { window?.navigationBarColor = it }
    }
}

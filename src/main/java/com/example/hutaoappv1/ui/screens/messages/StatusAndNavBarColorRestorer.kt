/*
 * Restores the window's saved status and navigation bar colors when a Compose disposable effect
 * ends.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

class StatusAndNavBarColorRestorer(
    private val oldStatusBarColor: Int?,
    private val oldNavBarColor: Int?,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null saved color or a null window leaves that bar unchanged.
        oldStatusBarColor?.let { window?.statusBarColor = it }
        oldNavBarColor?.let { window?.navigationBarColor = it }
    }
}

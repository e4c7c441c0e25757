/*
 * Clears AdManager's callbacks when a Compose DisposableEffect is disposed, so no ad callbacks
 * stay registered.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.example.hutaoappv1.ad.AdManager

internal class AdCallbackDisposable : DisposableEffectResult {
    override fun dispose() {
        AdManager.clearCallbacks()
    }
}

/*
 * Clears AdManager callbacks when the enclosing disposable effect leaves composition or restarts.
 */
package com.example.hutaoappv1.ui.screens.marketplace

import androidx.compose.runtime.DisposableEffectResult

import com.example.hutaoappv1.ad.AdManager

class MarketplaceDetailDisposer : DisposableEffectResult {
    override fun dispose() {
        AdManager.clearCallbacks()
    }
}

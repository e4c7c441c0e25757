/*
 * Runs AdManager.clearCallbacks when Compose disposes the effect that returns this result.
 */
package com.example.hutaoappv1.ui.v2.marketplace

import androidx.compose.runtime.DisposableEffectResult

import com.example.hutaoappv1.ad.AdManager

internal class AdCallbacksDisposer : DisposableEffectResult {
    override fun dispose() = AdManager.clearCallbacks()
}

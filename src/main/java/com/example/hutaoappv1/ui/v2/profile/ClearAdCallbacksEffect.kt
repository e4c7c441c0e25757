/*
 * Compose disposal result that clears AdManager's registered callbacks when the DisposableEffect
 * leaves composition.
 */
package com.example.hutaoappv1.ui.v2.profile

import androidx.compose.runtime.DisposableEffectResult

class ClearAdCallbacksEffect : DisposableEffectResult {
    override fun dispose() {
        com.example.hutaoappv1.ad.AdManager.clearCallbacks()
    }
}

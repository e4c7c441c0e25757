/*
 * Provides a DisposableEffectResult whose dispose call does nothing at all.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class NavigationBarColorDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}

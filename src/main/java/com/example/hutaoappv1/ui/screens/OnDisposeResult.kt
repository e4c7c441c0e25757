/*
 * A DisposableEffect result that detaches a lifecycle observer when the effect leaves composition
 * or restarts on new keys.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 清理 DisposableEffect
 */
class OnDisposeResult(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Must receive the same observer instance that was added, or it stays attached.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

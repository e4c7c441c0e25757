/*
 * Acts as a DisposableEffect result. On dispose, it removes the given observer from the owner's
 * lifecycle, so the observer stops receiving events.
 */
package com.example.hutaoappv1.ui.v2.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

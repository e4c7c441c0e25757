/*
 * Clears the suppress-restored-bottom-load flag once restoration is reported. A false argument
 * leaves the flag unchanged.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

private class SuppressRestoredBottomLoadReset(
    private val suppressRestoredBottomLoadState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(restored: Boolean) {
        if (restored) {
            suppressRestoredBottomLoadState.value = false
        }
    }
}

/*
 * Clears the flag that suppresses the restored bottom load, but only when an initial reset is
 * requested; otherwise the flag is left as it is.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

internal fun bookCircleSuppressRestoredReset(
    shouldResetInitial: Boolean,
    suppressRestoredBottomLoad: MutableState<Boolean>
) {
    if (shouldResetInitial) {
        suppressRestoredBottomLoad.value = false
    }
}

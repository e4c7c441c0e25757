package com.example.hutaoappv1.ui.reader

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Consume a tap gesture and invoke the current tap-active callback.
 *
 * The tap callback is resolved through [onTapActiveState], a [State]
 * wrapper that holds the latest callback, so the pointer-input scope
 * never invokes a stale lambda.
 */
internal suspend fun AwaitPointerEventScope.awaitTapAndInvoke(
    onTapActiveState: State<() -> Unit>,
) {
    // awaitFirstDown defaults to requiring an unconsumed down, so a press already consumed by
    // another handler never starts a tap here.
    val down = awaitFirstDown()
    // Consume the down event so other handlers don't also react to it.
    down.consume()
    val up = waitForUpOrCancellation()
    // A null up means the gesture was cancelled or consumed elsewhere, so no callback fires.
    if (up != null) {
        up.consume()
        // Resolve the latest callback, never a snapshot from the
        // composition that created this pointer-input scope.
        val current = onTapActiveState.value
        current()
    }
}

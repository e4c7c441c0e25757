/*
 * Reports a tap only when the press lifts normally; a cancelled gesture invokes nothing.
 */
package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.detectTapAndInvoke(
    currentOnTapActive: State<() -> Unit>
) {
    val down = awaitFirstDown()
    // Consuming both down and up keeps other pointer handlers from also acting on this press.
    down.consume()
    val up = waitForUpOrCancellation()
    if (up != null) {
        up.consume()
        currentOnTapActive.value()
    }
}

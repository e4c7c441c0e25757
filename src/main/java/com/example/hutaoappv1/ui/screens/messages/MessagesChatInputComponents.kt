/*
 * Drives a single voice-recording press: it starts on the first down, reports the cancel state on
 * every pointer event, then fires cancel or end on release.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Hold-to-record gesture: dragging up more than 150px cancels, releasing otherwise ends recording.
internal suspend fun AwaitPointerEventScope.awaitVoiceGesture(
    onVoiceStart: () -> Unit,
    onVoiceDragState: (Boolean) -> Unit,
    onVoiceCancel: () -> Unit,
    onVoiceEnd: () -> Unit
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    onVoiceStart()
    val start = down.position
    var shouldCancel = false
    var event = awaitPointerEvent()
    while (event.changes.firstOrNull() != null) {
        // The flag is recomputed on each event, so dragging back down undoes a cancel; e.g. start
        // y 800 and current y 600 gives 200, which cancels.
        shouldCancel = start.y - event.changes.first().position.y > 150f
        onVoiceDragState(shouldCancel)
        if (event.changes.any { it.pressed }) {
            event = awaitPointerEvent()
        } else {
            break
        }
    }
    if (shouldCancel) onVoiceCancel() else onVoiceEnd()
}

/*
 * Runs one voice-recording touch gesture: recording starts on press, the cancel state is reported
 * on every pointer event, and recording ends or is cancelled once no pointer is pressed.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.handleVoiceGesture(
    onVoiceStart: () -> Unit,
    onVoiceDragState: (Boolean) -> Unit,
    onVoiceCancel: () -> Unit,
    onVoiceEnd: () -> Unit
) {
    // With requireUnconsumed = false, the press starts recording even if another handler has
    // already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    onVoiceStart()
    var canceled = false
    val startY = down.position.y
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull() ?: break
        // Dragging upward more than 150px from the press point cancels the recording.
        canceled = startY - change.position.y > 150f
        onVoiceDragState(canceled)
        if (!event.changes.any { it.pressed }) break
    }
    // Only the last event's position counts: a press at y=800 released at y=600 (200px up)
    // cancels, but dragging back below 150px before release ends normally.
    if (canceled) {
        onVoiceCancel()
    } else {
        onVoiceEnd()
    }
}

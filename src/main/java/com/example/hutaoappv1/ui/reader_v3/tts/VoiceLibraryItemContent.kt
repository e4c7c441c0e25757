/*
 * Draws one voice card per lazy-grid index and decides what tapping it does. It reads the voice at
 * that index from items, marks the card selected when its voiceID equals the controller's
 * selectedVoiceID, and on click dismisses, parks the voice in pendingRestartVoice while the
 * controller is active, or tries selectVoice.
 */
package com.example.hutaoappv1.ui.reader_v3.tts

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.tts.ReaderTtsController
import com.example.hutaoappv1.tts.TtsVoice
import com.example.hutaoappv1.tts.isActive

private class VoiceLibraryItemContent(
    private val items: List<TtsVoice>,
    private val controller: ReaderTtsController,
    private val onDismiss: () -> Unit,
    private val context: Context,
    private val pendingRestartVoice: MutableState<TtsVoice?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val voice = items[index]
        val isSelected = voice.voiceID == controller.selectedVoiceID
        VoiceLibraryCard(
            voice = voice,
            isSelected = isSelected,
            onClick = {
                when {
                    // Tapping the voice that is already selected only dismisses and does not
                    // select it again.
                    voice.voiceID == controller.selectedVoiceID -> onDismiss()
                    // Switching while playing is deferred until the user confirms a restart
                    controller.status.isActive -> {
                        pendingRestartVoice.value = voice
                    }
                    // onDismiss runs only when selectVoice returns true; on false no branch
                    // matches and the sheet stays open.
                    controller.selectVoice(context, voice) -> onDismiss()
                }
            },
        )
    }
}

package com.example.hutaoappv1.ui.reader_v2.tts

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.tts.ReaderTtsController
import com.example.hutaoappv1.tts.TtsVoice
import com.example.hutaoappv1.tts.isActive

/**
 * Voice cards of the voice library grid. Tapping the selected voice dismisses the sheet,
 * tapping another voice while playback is active asks for a restart first, otherwise the
 * voice is selected directly.
 */
internal fun LazyGridScope.voiceLibraryItems(
    voices: List<TtsVoice>,
    controller: ReaderTtsController,
    onDismiss: () -> Unit,
    context: Context,
    pendingRestartVoice: MutableState<TtsVoice?>
) {
    // Selection is compared by voiceID, so two entries sharing an ID would both render as
    // selected.
    items(voices) { voice ->
        VoiceLibraryCard(
            voice,
            voice.voiceID == controller.selectedVoiceID,
            {
                if (voice.voiceID == controller.selectedVoiceID) {
                    onDismiss()
                } else if (controller.status.isActive()) {
                    // Does not switch yet; the caller is expected to confirm the restart and then
                    // apply this voice.
                    pendingRestartVoice.value = voice
                } else if (controller.selectVoice(context, voice)) {
                    onDismiss()
                }
            }
        )
    }
}

/*
 * Runs voice caching on the IO dispatcher and suspends the caller until it returns; no cached-copy
 * check runs first.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun cacheMessagesVoiceInBackground(
    context: Context,
    voiceMessage: MessagesChatMessage,
) {
    withContext(Dispatchers.IO) {
        cacheMessagesVoice(context, voiceMessage)
    }
}

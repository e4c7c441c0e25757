/*
 * Runs cover-image caching on the IO dispatcher, so blocking work stays off the caller's thread
 * until it finishes.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun cacheMessagesCoverImageInBackground(
    context: Context,
    coverMessage: MessagesChatMessage,
) {
    withContext(Dispatchers.IO) {
        cacheMessagesCoverImage(context, coverMessage)
    }
}

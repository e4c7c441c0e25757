/*
 * Runs the cache-if-missing image path on the IO dispatcher, suspending the caller until the check
 * and any caching complete.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun cacheMessagesImageInBackground(
    context: Context,
    message: MessagesChatMessage,
) {
    withContext(Dispatchers.IO) {
        cacheMessagesImageIfMissing(context, message)
    }
}

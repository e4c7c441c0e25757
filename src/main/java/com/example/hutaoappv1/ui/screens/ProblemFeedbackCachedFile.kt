/*
 * Wraps the messages image-cache helper for problem-feedback images, passing the cache key and URL
 * through and returning its File or null.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import com.example.hutaoappv1.ui.screens.messages.cacheMessagesImageFromUrl
import java.io.File

private suspend fun cacheProblemFeedbackImage(
    context: Context,
    cacheKey: String,
    sourceUrl: String,
): File? {
    return cacheMessagesImageFromUrl(
        context,
        cacheKey,
        sourceUrl,
    )
}

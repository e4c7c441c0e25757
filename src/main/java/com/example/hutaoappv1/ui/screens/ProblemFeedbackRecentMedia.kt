/*
 * Fetches recent local media through the messages query helper, filtered by the media-browser type
 * that is read once from the state when the call is made.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.ui.screens.messages.MessagesLocalMediaItem
import com.example.hutaoappv1.ui.screens.messages.queryRecentMessagesMedia

private suspend fun queryProblemFeedbackRecentMedia(
    context: Context,
    mediaBrowserType: MutableState<String>,
): List<MessagesLocalMediaItem> {
    return queryRecentMessagesMedia(
        context,
        mediaBrowserType.value,
    )
}

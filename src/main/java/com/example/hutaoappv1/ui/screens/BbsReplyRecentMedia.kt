/*
 * Loads recent local media for the reply editor by passing the browser type read from
 * mediaBrowserTypeState to queryRecentMessagesMedia; the state is read once per call.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.ui.screens.messages.MessagesLocalMediaItem
import com.example.hutaoappv1.ui.screens.messages.queryRecentMessagesMedia

internal suspend fun bbsReplyRecentMedia(
    context: Context,
    mediaBrowserTypeState: MutableState<String>,
): List<MessagesLocalMediaItem> = queryRecentMessagesMedia(
    context,
    bbsReplyMediaBrowserType(mediaBrowserTypeState),
)

/*
 * Loads recent local media for the browser, filtered by the type held in the given state, which is
 * read once per call.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.ui.screens.messages.MessagesLocalMediaItem
import com.example.hutaoappv1.ui.screens.messages.queryRecentMessagesMedia

internal fun loadRecentMediaItems(context: Context, mediaBrowserType: MutableState<String>): List<MessagesLocalMediaItem> {
    return queryRecentMessagesMedia(context, mediaBrowserType.value)
}

/*
 * Suspend loader that queries recent local media for the reply media browser, using the media type
 * held in a shared state.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.ui.screens.messages.MessagesLocalMediaItem
import com.example.hutaoappv1.ui.screens.messages.queryRecentMessagesMedia
import kotlinx.coroutines.CoroutineScope

private class RecentMediaItemsLoader(
    private val context: Context,
    private val replyMediaBrowserType: MutableState<String>
) : suspend (CoroutineScope) -> List<MessagesLocalMediaItem> {
    override suspend fun invoke(scope: CoroutineScope): List<MessagesLocalMediaItem> {
        // The type is read from the state on each call, so a change made after construction
        // applies to the next load.
        return queryRecentMessagesMedia(context, replyMediaBrowserType.value)
    }
}

/*
 * Returns recent local media for the browser type held in the state at call time.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context

import androidx.compose.runtime.MutableState

/** 读取最近的本地媒体。 */
internal fun loadRecentMedia(context: Context, mediaBrowserType: MutableState<String>): List<MessagesLocalMediaItem> {
    return queryRecentMessagesMedia(context, mediaBrowserType.value)
}

/*
 * Returns recent local media on each call, reading the type from mediaBrowserType at call time so
 * a changed type applies to the next query.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

class RecentMediaLoader(private val context: Context, private val mediaBrowserType: MutableState<String>) : () -> List<LocalMediaItem> {
    override fun invoke(): List<LocalMediaItem> = queryRecentMedia(
        context = context,
        type = messageChatScreenLambda96(mediaBrowserType)
    )
}

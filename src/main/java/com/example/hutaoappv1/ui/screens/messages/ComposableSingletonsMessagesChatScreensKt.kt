/*
 * Keeps snackbar and label composables as single shared values. homeSnackbar and chatSnackbar each
 * take the SnackbarData handed over by a snackbar host and draw it with the same corner shape and
 * colors, so either can fill a host's snackbar slot. The two RowScope labels show fixed text in
 * one shared color literal.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the chat screens.
internal object `ComposableSingletons$MessagesChatScreensKt` {
    internal val homeSnackbar: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            snackbarData = data,
            shape = RoundedCornerShape(14.dp),
            containerColor = Color(0xFF1F2430),
            contentColor = Color.White
        )
    }

    /**
     * Built the same way as homeSnackbar but kept as a separate value, so a style change to one
     * leaves the other unchanged.
     */
    internal val chatSnackbar: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            snackbarData = data,
            shape = RoundedCornerShape(14.dp),
            containerColor = Color(0xFF1F2430),
            contentColor = Color.White
        )
    }

    internal val confirmDeleteFriendLabel: @Composable RowScope.() -> Unit = {
        Text("\u786e\u8ba4\u5220\u9664", color = Color(0xFFE53935))
    }

    internal val confirmLeaveGroupLabel: @Composable RowScope.() -> Unit = {
        Text("\u786e\u8ba4\u9000\u51fa", color = Color(0xFFE53935))
    }
}

/*
 * Holds one shared RowScope label that renders fixed text in the same color literal as the chat
 * screens' confirm labels, for use as a button's content slot.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared composable lambdas used by the messages home screens.
internal object `ComposableSingletons$MessagesHomeScreensKt` {
    internal val continueDeleteLabel: @Composable RowScope.() -> Unit = {
        Text("\u7ee7\u7eed\u5220\u9664", color = Color(0xFFE53935))
    }
}

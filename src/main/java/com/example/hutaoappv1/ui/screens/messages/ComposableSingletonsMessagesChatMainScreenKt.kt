/*
 * Holds composable lambdas as fields of a single object, so each is created once and the same
 * instance can be reused wherever a composable slot is needed. The three RowScope values each
 * render one fixed Text for a button-style slot.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the chat main screen.
internal object `ComposableSingletons$MessagesChatMainScreenKt` {
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("\u5173\u95ed")
    }

    /**
     * Renders nothing, for slots that require content but should show none.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val mergeForwardLabel: @Composable RowScope.() -> Unit = {
        Text("\u5408\u5e76\u8f6c\u53d1")
    }
}

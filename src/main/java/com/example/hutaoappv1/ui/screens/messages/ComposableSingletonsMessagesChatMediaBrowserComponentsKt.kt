package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the chat media browser components.
internal object `ComposableSingletons$MessagesChatMediaBrowserComponentsKt` {
    /**
     * Fixed label with no parameters, so one shared instance serves every caller without capturing
     * state.
     */
    internal val `lambda$761058263`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }
}

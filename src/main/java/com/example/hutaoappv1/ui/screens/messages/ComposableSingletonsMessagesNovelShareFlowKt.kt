package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the novel share flow.
internal object `ComposableSingletons$MessagesNovelShareFlowKt` {
    /**
     * Shared label lambda, created once and reused across recompositions.
     */
    internal val `lambda$1743788925`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }
}

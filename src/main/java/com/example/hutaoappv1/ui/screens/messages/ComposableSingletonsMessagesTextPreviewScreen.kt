package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Holds Compose lambdas that capture nothing, so each is built once and shared by every
 * recomposition instead of being reallocated per call. (Named off the compiler's own
 * ComposableSingletons$MessagesTextPreviewScreenKt, which it would clash with.)
 */
internal object MessagesTextPreviewScreenSingletons {
    // Empty content slot
    private var sharedEmptyForwardConfirmButton: @Composable () -> Unit = 
        @Composable {}
        
    /**
     * RowScope receiver fits a Row-based slot, such as a button's content.
     */
    private var sharedCancelForwardLabel: @Composable RowScope.() -> Unit = 
        @Composable { Text("取消") }

    private var sharedOpenInBuiltInReaderLabel: @Composable RowScope.() -> Unit = 
        @Composable { Text("内置阅读器打开", fontSize = 14.sp, fontWeight = FontWeight.Medium) }

    /**
     * Read-only getters expose the private vars so callers cannot swap a shared lambda.
     */
    internal val openInBuiltInReaderLabel: @Composable RowScope.() -> Unit
        get() = sharedOpenInBuiltInReaderLabel

    internal val emptyForwardConfirmButton: @Composable () -> Unit
        get() = sharedEmptyForwardConfirmButton

    internal val cancelForwardLabel: @Composable RowScope.() -> Unit
        get() = sharedCancelForwardLabel
}

package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the reader settings sheet.
 */
object `ComposableSingletons$ReaderSettingsSheetKt` {

    // Empty settings card content
    internal val emptyCardContent: @Composable ColumnScope.() -> Unit = {
    }
}

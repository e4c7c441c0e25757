/*
 * Holds a ColumnScope content lambda for a settings card; its body emits no UI.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object ReaderSettingsSheetComposables {
    val settingsCardContent: @Composable ColumnScope.() -> Unit = {
    }
}

/*
 * Holds one lambda, callable only inside a lazy list item, that adds 12 dp of blank vertical space
 * to the comment sheet's list.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ReaderCommentSheetComposables {
    val topSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }
}

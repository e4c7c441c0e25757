/*
 * Holds one lambda that adds 40 dp of blank vertical space. Its LazyItemScope receiver means it
 * can only run as a lazy list item.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ReadingScreenComposables {
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(40.dp))
    }
}

/*
 * Each piece is kept as a lambda value in a single object, so every caller gets the same instance
 * and never builds a new one.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared composable pieces of the cache screen: bottom list spacer and the delete icon.
internal object `ComposableSingletons$MyCacheScreenKt` {
    /**
     * Its LazyItemScope receiver lets it serve directly as a lazy list item; it adds 32 dp of
     * blank height.
     */
    internal val listBottomSpacer: (@Composable LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(32.dp))
    }

    /**
     * It has no click handler, so taps must be handled by whatever hosts it; the string is the
     * accessibility description.
     */
    internal val deleteIcon: (@Composable () -> Unit) = {
        Icon(
            Icons.Filled.Delete,
            contentDescription = "删除",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFFCC4444)
        )
    }
}

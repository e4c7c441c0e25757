package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by the advanced settings screen.
 */
object `ComposableSingletons$AdvancedSettingsScreenKt` {

    // Back navigation icon
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    // Content of the "restore defaults" button
    internal val restoreDefaultsButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "恢复默认",
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

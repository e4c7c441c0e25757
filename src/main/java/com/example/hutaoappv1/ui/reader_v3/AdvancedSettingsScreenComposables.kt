/*
 * Holds composable lambdas for an advanced settings screen: a back-arrow icon and a reset button
 * label. Because each is an object val, it is built once and shared by all callers.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object AdvancedSettingsScreenComposables {
    /**
     * The content description "返回" means "Back" and is what accessibility services announce.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
    }

    /**
     * The RowScope receiver means this lambda can be passed directly as a Button's content slot.
     */
    val resetButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "恢复默认",
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

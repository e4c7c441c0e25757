/*
 * Bundles a text label, a Compose vector icon and a no-argument click callback.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class MoreActionItem(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit
)

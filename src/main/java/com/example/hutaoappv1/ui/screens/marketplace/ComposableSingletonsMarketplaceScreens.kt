/*
 * Holds fixed composable lambdas for the marketplace screens as object-level vals, so each lambda
 * instance is created once and shared by every caller. Two are dialog button labels for a RowScope
 * slot. The other two make up the refresh-success toast: the animated badge wraps the text lambda
 * in a pill-shaped dark surface, for use as AnimatedVisibility content.
 */
package com.example.hutaoappv1.ui.screens.marketplace

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * ComposableSingletons holder for MarketplaceScreens.kt
 */

internal object ComposableSingletonsMarketplaceScreens {

    // 确认按钮标签
    val confirmButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("确认")
    }

    // 取消按钮标签
    val cancelButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }

    // 刷新成功提示文字
    val refreshSuccessText: @Composable () -> Unit = {
        Text(
            text = "刷新成功",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }

    // 刷新成功小提示（动画包装）
    val animatedBadge: @Composable AnimatedVisibilityScope.() -> Unit = {
        Surface(
            shape = RoundedCornerShape(999.dp),
            color = Color.Black.copy(alpha = 0.86f),
            shadowElevation = 8.dp
        ) {
            // Reuses the stored label lambda. Its white 13sp text depends on this 0.86-alpha black
            // surface for contrast, and the 999.dp radius makes the corners fully round.
            refreshSuccessText()
        }
    }
}

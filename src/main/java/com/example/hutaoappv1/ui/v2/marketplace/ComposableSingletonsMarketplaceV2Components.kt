/*
 * Holds two reusable composable lambdas for marketplace UI slots. One fills a box with a centered
 * photo icon as an image placeholder, and the other renders a text badge inside an
 * AnimatedVisibilityScope. Both read the palette from rememberMarketplaceV2Colors while composing,
 * so they follow whatever colors that function returns. The badge uses a 999.dp corner radius,
 * which is more than half its height, so its ends always draw as full semicircles.
 */
package com.example.hutaoappv1.ui.v2.marketplace

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$MarketplaceV2ComponentsKt` {
    /**
     * Fills the whole parent and centers a 28dp photo icon tinted with gold at 54% alpha. Its null
     * contentDescription leaves the icon out of accessibility announcements.
     */
    internal val goodsImagePlaceholder: @Composable BoxScope.() -> Unit = {
        val colors = rememberMarketplaceV2Colors()
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Photo,
                contentDescription = null,
                tint = colors.gold.copy(alpha = 0.54f),
                modifier = Modifier.size(28.dp)
            )
        }
    }

    // Pill-shaped "refresh succeeded" badge
    internal val refreshSucceededBadge: @Composable AnimatedVisibilityScope.() -> Unit = {
        val colors = rememberMarketplaceV2Colors()
        Text(
            text = "刷新成功",
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(colors.controlFill)
                .border(1.dp, colors.cardStroke, RoundedCornerShape(999.dp))
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = colors.primaryText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

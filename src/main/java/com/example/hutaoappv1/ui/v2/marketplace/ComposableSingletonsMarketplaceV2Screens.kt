/*
 * Provides four fixed composable lambdas for list slots. Three run in LazyGridItemScope: a loading
 * card, an empty state, and a spinner row for loading more items. The fourth runs in LazyItemScope
 * and shows the points-log loading section. Because each is stored as a value, grid and list
 * builders can pass the same instance every time.
 */
package com.example.hutaoappv1.ui.v2.marketplace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$MarketplaceV2ScreensKt` {
    internal val marketplaceLoadingCard: @Composable LazyGridItemScope.() -> Unit = {
        MarketplaceV2LoadingCard("集市加载中...")
    }

    /**
     * Passes a title plus a subtitle saying the current category has no exchangeable goods yet.
     */
    internal val noGoodsEmptyState: @Composable LazyGridItemScope.() -> Unit = {
        MarketplaceV2EmptyState("暂无商品", "当前分类下还没有可兑换商品")
    }

    /**
     * Spans the full width with 12dp vertical padding and centers a 20dp indicator with a 2dp
     * stroke in the theme's gold.
     */
    internal val loadingMoreSpinner: @Composable LazyGridItemScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = rememberMarketplaceV2Colors().gold,
                strokeWidth = 2.dp
            )
        }
    }

    internal val pointsLogLoadingSection: @Composable LazyItemScope.() -> Unit = {
        PointsLogV2LoadingSection()
    }
}

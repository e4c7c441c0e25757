/*
 * Holds prebuilt composable lambdas for a group detail screen: button texts, text-field labels and
 * paging footer texts. Footers come in matching pairs for grid and list layouts, and each footer
 * delegates to GroupPagingFooter. Because they are vals on an object, each lambda is created once
 * and the same instance is reused wherever it is passed.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal object `ComposableSingletons$GroupDetailScreenKt` {
    /**
     * The RowScope receiver lets this be passed directly as a button's content slot.
     */
    internal val removeFromGroupButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "移出",
            fontWeight = FontWeight.Medium,
            color = Color(4293212469)
        )
    }

    // The footer's second argument is left at its default here
    internal val gridSwipeUpForMoreFooter: @Composable LazyGridItemScope.() -> Unit = {
        GroupPagingFooter("上滑加载更多")
    }

    /**
     * This and the grid footers differ from the list footers only in receiver type, so each fits
     * an item slot of its own lazy layout.
     */
    internal val gridNoMoreFooter: @Composable LazyGridItemScope.() -> Unit = {
        GroupPagingFooter("已经到底了")
    }

    internal val listSwipeUpForMoreFooter: @Composable LazyItemScope.() -> Unit = {
        GroupPagingFooter("上滑加载更多")
    }

    internal val listNoMoreFooter: @Composable LazyItemScope.() -> Unit = {
        GroupPagingFooter("已经到底了")
    }

    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "保存")
    }

    /**
     * No receiver, matching a text field's label slot.
     */
    internal val groupNameLabel: @Composable () -> Unit = {
        Text("分组名称")
    }

    internal val groupDescriptionLabel: @Composable () -> Unit = {
        Text("分组描述（选填）")
    }

    /**
     * The two loading footers are the only ones that pass true as the second argument.
     */
    internal val gridLoadingMoreFooter: @Composable LazyGridItemScope.() -> Unit = {
        GroupPagingFooter("正在加载更多...", true)
    }

    internal val listLoadingMoreFooter: @Composable LazyItemScope.() -> Unit = {
        GroupPagingFooter("正在加载更多...", true)
    }
}

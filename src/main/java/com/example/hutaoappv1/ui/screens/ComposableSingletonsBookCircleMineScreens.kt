/*
 * Holds shared composable lambdas for the delete-post confirmation dialog's title, message and
 * button labels, and for the loading footers and bottom spacer of the mine-screen lists.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val deleteMyPostDialogTitle: @Composable () -> Unit = @Composable {
    Text(text = "删除帖子")
}

internal val deleteMyPostDialogMessage: @Composable () -> Unit = @Composable {
    // The message warns that a deleted post stays in "My Posts", shown as deleted, and asks the
    // user to confirm.
    Text(text = "删除后会在“我的帖子”中显示为已删除，确定继续吗？")
}

/**
 * The RowScope receiver lets this lambda fill content slots typed RowScope.() -> Unit, such as a
 * button's content.
 */
internal val deleteMyPostConfirmButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "删除")
}

internal val deleteMyPostCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "取消")
}

/**
 * All four footer values have the same body; the LazyItemScope receiver lets each serve as
 * lazy-list item content.
 */
internal val myPostsLoadingFooter: @Composable LazyItemScope.() -> Unit = @Composable {
    MineFooterLoading()
}

internal val myCollectsLoadingFooter: @Composable LazyItemScope.() -> Unit = @Composable {
    MineFooterLoading()
}

internal val browsingHistoryLoadingFooter: @Composable LazyItemScope.() -> Unit = @Composable {
    MineFooterLoading()
}

internal val growthLogLoadingFooter: @Composable LazyItemScope.() -> Unit = @Composable {
    MineFooterLoading()
}

/**
 * Leaves 20 dp of empty space below the last list item.
 */
internal val mineListBottomSpace: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(modifier = Modifier.height(height = 20.dp))
}

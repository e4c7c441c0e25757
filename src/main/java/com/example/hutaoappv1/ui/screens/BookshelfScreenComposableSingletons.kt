/*
 * Holds fixed composable lambdas for the bookshelf screen: two button labels, a remove-from-shelf
 * row, two empty slots and three paging footers. Each is a val created once on the object, so
 * callers reuse the same lambda instance instead of building a new one on every recomposition. The
 * footers run in LazyItemScope as list items and hand their text to BookshelfPagingFooter.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object `ComposableSingletons$BookshelfScreenKt` {
    // Compose 由 Kotlin 编译器自动生成，当 Composable lambda 不捕获任何变量时，
    // 编译器会为其创建单例以避免重组时的重复分配。

    // 登录按钮文字
    internal val loginNowButtonText: @Composable RowScope.() -> Unit =
        { Text("立即登录", fontSize = 15.sp) }

    // 移出按钮文字
    internal val removeButtonText: @Composable RowScope.() -> Unit = {
        Text("移出", color = Color(0xFFE53935), fontWeight = FontWeight.Medium)
    }

    // 空内容
    internal val `lambda$1286527919`: @Composable () -> Unit = {}

    // 空内容
    internal val `lambda$-471943668`: @Composable () -> Unit = {}

    /**
     * End-of-list footer; it does not pass isLoading, unlike loadingMoreFooter.
     */
    internal val noMoreFooter: @Composable LazyItemScope.() -> Unit =
        { BookshelfPagingFooter(text = "已经到底了") }

    // 移出书架按钮内容：图标 + 文字
    internal val removeFromShelfButtonContent: @Composable RowScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the icon as decorative, so the text beside it
            // carries the meaning; its tint uses the same red as the label.
            Icon(
                imageVector = Icons.Default.DeleteOutline,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFFE53935),
            )
            // Arrangement.Start keeps the 20.dp icon, this 12.dp gap and the label together at the
            // left even though the row fills the full width.
            Spacer(modifier = Modifier.width(12.dp))
            Text("移出书架", color = Color(0xFFE53935), fontSize = 15.sp)
        }
    }

    /**
     * This is the only footer that passes isLoading = true.
     */
    internal val loadingMoreFooter: @Composable LazyItemScope.() -> Unit =
        { BookshelfPagingFooter(text = "正在加载更多...", isLoading = true) }

    /**
     * Same footer without the loading flag, showing the swipe-up prompt text.
     */
    internal val swipeUpForMoreFooter: @Composable LazyItemScope.() -> Unit =
        { BookshelfPagingFooter(text = "上滑加载更多") }
}

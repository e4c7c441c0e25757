/*
 * Keeps pre-scroll and pre-fling at their defaults but absorbs leftover downward motion after the
 * child scrolls, so outer scrollers don't receive it.
 */
package com.example.hutaoappv1.ui.reader_v3.comment

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

internal class ReplyNestedScrollConnection : NestedScrollConnection {
    override suspend fun onPreFling(
        available: Velocity
    ): Velocity {
        return super.onPreFling(available)
    }

    override fun onPreScroll(
        available: Offset,
        source: NestedScrollSource
    ): Offset {
        return super.onPreScroll(available, source)
    }

    /**
     * Only downward leftover from user input is taken, x excluded: (3, 12) returns (0, 12); other
     * sources or y ≤ 0 give zero.
     */
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset = if (available.y > 0 && source == NestedScrollSource.UserInput) {
        // 用户下拉时吞掉剩余的纵向滚动量，不再向外层传递
        available.copy(x = 0f)
    } else Offset.Zero

    /**
     * Fling has no source check, so any downward leftover velocity is kept.
     */
    override suspend fun onPostFling(
        consumed: Velocity,
        available: Velocity
    ): Velocity = if (available.y > 0f) {
        // 向下的剩余纵向速度同样全部消费
        available.copy(x = 0f)
    } else Velocity.Zero
}

/*
 * Handles nested scrolling for the reply list. Pre-scroll and pre-fling pass through to the
 * default behaviour. After the child has scrolled, it claims leftover downward motion. The
 * returned values tell the parent how much of that remainder this connection took.
 */
package com.example.hutaoappv1.ui.reader.comment

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

class ReplyNestedScrollConnection internal constructor() : NestedScrollConnection {
    override suspend fun onPreFling(available: Velocity): Velocity = super.onPreFling(available)

    override fun onPreScroll(
        available: Offset,
        source: NestedScrollSource
    ): Offset = super.onPreScroll(available, source)

    /**
     * Only leftover positive y from user input is taken, with x zeroed. For example, available (5,
     * 12) returns (0, 12), while upward or non-user remainders return zero.
     */
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset = if (available.y > 0 && source == NestedScrollSource.UserInput) {
        available.copy(x = 0f)
    } else {
        Offset.Zero
    }

    /**
     * Leftover positive y velocity is taken whatever its source.
     */
    override suspend fun onPostFling(
        consumed: Velocity,
        available: Velocity
    ): Velocity = if (available.y > 0) {
        available.copy(x = 0f)
    } else {
        Velocity.Zero
    }
}

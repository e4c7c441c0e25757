/*
 * Lets pre-scroll and pre-fling pass through, then claims leftover positive-y scroll and fling
 * after children finish.
 */
package com.example.hutaoappv1.ui.reader_v2.comment

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

class ReplyNestedScrollConnection : NestedScrollConnection {
    /**
     * Both pre phases keep the default behavior and consume nothing before children scroll.
     */
    override suspend fun onPreFling(available: Velocity): Velocity {
        return super.onPreFling(available)
    }

    override fun onPreScroll(
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        return super.onPreScroll(available, source)
    }

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        // Only drag input claims leftover positive-y delta; x is returned as zero, so horizontal
        // remainder stays unclaimed.
        if (available.y > 0 && source == NestedScrollSource.UserInput) {
            return available.copy(x = 0f)
        }
        return Offset.Zero
    }

    override suspend fun onPostFling(
        consumed: Velocity,
        available: Velocity,
    ): Velocity {
        // Unlike scroll, fling claims leftover positive-y velocity from any source.
        if (available.y > 0) {
            return available.copy(x = 0f)
        }
        return Velocity.Zero
    }
}

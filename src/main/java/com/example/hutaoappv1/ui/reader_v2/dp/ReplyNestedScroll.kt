package com.example.hutaoappv1.ui.reader_v2.dp

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * Nested scroll connection for the reply sheet that consumes leftover downward scrolls and flings.
 */
class ReplyNestedScroll : NestedScrollConnection {

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset {
        // Consume downward scroll when at top (available.y > 0 means trying to scroll down past top)
        if (available.y > 0 && source == NestedScrollSource.UserInput) {
            // Only the vertical part is consumed, so a horizontal leftover still reaches the
            // parent; upward leftovers pass through untouched.
            return available.copy(x = 0f)
        }
        return Offset.Zero
    }

    /**
     * Unlike onPostScroll, this takes any downward leftover regardless of source.
     */
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        // Consume the leftover downward fling
        if (available.y > 0) {
            return available.copy(x = 0f)
        }
        return Velocity.Zero
    }
}

package com.example.hutaoappv1.ui.reader_v2.dp

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * Nested scroll connection for the sheet that consumes leftover downward scrolls and flings.
 */
class SheetNestedScroll : NestedScrollConnection {

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset {
        // Consume downward scroll when at top (available.y > 0 means trying to scroll down past top)
        if (available.y > 0 && source == NestedScrollSource.UserInput) {
            // Same rule as the reply sheet: vertical downward leftovers from user input are
            // consumed, the horizontal part is kept.
            return available.copy(x = 0f)
        }
        return Offset.Zero
    }

    /**
     * Any downward leftover fling is consumed whatever its source.
     */
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        // Consume the leftover downward fling
        if (available.y > 0) {
            return available.copy(x = 0f)
        }
        return Velocity.Zero
    }
}

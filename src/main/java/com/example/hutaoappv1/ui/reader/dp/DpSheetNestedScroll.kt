/*
 * This nested scroll connection acts only after children have scrolled. It claims the leftover
 * downward vertical movement and leaves horizontal leftovers unconsumed.
 */
package com.example.hutaoappv1.ui.reader.dp

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

private val DpSheetNestedScroll = object : NestedScrollConnection {
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // Only downward user-input scroll is claimed; any other source or direction returns
        // Offset.Zero.
        return if (available.y > 0 && source == NestedScrollSource.UserInput) {
            available.copy(x = 0f)
        } else {
            Offset.Zero
        }
    }
    override suspend fun onPostFling(consumed: androidx.compose.ui.unit.Velocity, available: androidx.compose.ui.unit.Velocity): androidx.compose.ui.unit.Velocity {
        // Fling velocity is claimed whenever y is positive, with no source check.
        return if (available.y > 0) available.copy(x = 0f) else androidx.compose.ui.unit.Velocity.Zero
    }
}

/*
 * The class delegates every NestedScrollConnection call to an anonymous object. Only the
 * post-scroll and post-fling hooks are overridden, so it sees only what the inner content left
 * unconsumed.
 */
package com.example.hutaoappv1.ui.reader_v3.dp

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

// Consumes leftover downward scroll and fling so it doesn't reach the enclosing sheet.
class DpReplySheetNestedScroll: NestedScrollConnection by object : NestedScrollConnection {
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // Returning available with x set to zero claims only the vertical leftover; for
                // example, available (4, 10) from a drag returns (0, 10).
                if (available.y > 0 && source == NestedScrollSource.UserInput) return available.copy(x = 0f)
                return Offset.Zero
            }

            override suspend fun onPostFling(
                consumed: Velocity,
                available: Velocity
            ): Velocity {
                if (available.y > 0) return available.copy(x = 0f)
                return Velocity.Zero
            }
        }

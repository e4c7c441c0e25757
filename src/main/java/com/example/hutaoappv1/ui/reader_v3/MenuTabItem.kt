/*
 * Builds one evenly weighted tab of a reader menu row, an icon over a label. Both share one alpha,
 * so an unselected tab dims as a whole and also stops taking clicks. The small private helpers
 * below only write or read a Compose state, so the composable that reads the value is the one that
 * recomposes.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A tab item in the menu row: icon over label, dimmed and not clickable when not selected.
@Composable
internal fun MenuTabItem(
    scope: RowScope,
    icon: ImageVector,
    label: String,
    color: Color,
    selected: Boolean = true,
    onClick: () -> Unit
) {
    // The unselected alpha of 0.4 is applied to both the icon tint and the label, so a disabled
    // tab fades as one unit.
    val alpha = if (selected) 1f else 0.4f
    // RowScope is taken as a parameter rather than as a receiver, so this scope is entered to
    // reach Modifier.weight, which exists only inside a row.
    with(scope) {
        // Each tab gets weight 1, so the row is split evenly among the tabs. Indication is null,
        // so a tap shows no ripple, and when the tab is unselected the click is turned off as well
        // as dimmed.
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = selected,
                    onClick = onClick
                )
                .padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The label doubles as the content description, so screen readers announce the same
            // text that is shown.
            Icon(imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(26.dp),
                tint = color.copy(alpha = alpha))
            // The 26.dp icon, this 6.dp gap, the 12.sp label and the 6/4 dp padding match
            // DayNightToggleItem, so both kinds of item line up in one row.
            Spacer(Modifier.height(6.dp))
            Text(
                label,
                color = color.copy(alpha = alpha),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * These setters write directly to floatValue, so any composable reading the state recomposes after
 * the write.
 */
private fun setMenuSliderValue(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

/**
 * Same direct write as setMenuSliderValue, with no clamping or rounding, so any float, including
 * one outside a slider's range, is stored as given.
 */
private fun setProgressSliderValue(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

/**
 * A third copy of the same unclamped write, so the caller must keep the value within its range.
 */
private fun setProgressSliderValueSecond(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

/**
 * The State is read here, so the caller's scope is the one that recomposes when the color changes.
 */
private fun readingModeSegmentColor(state: State<Color>): Color = state.value

/**
 * Same read as readingModeSegmentColor, so the composition that calls it subscribes to the state.
 */
private fun readingModeSegmentColorSecond(state: State<Color>): Color = state.value

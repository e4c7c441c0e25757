/*
 * Two small reader-menu controls: a full-width card confirming the book is on the shelf with a
 * tappable group action, and a fixed-size chapter navigation button that swaps its label for a
 * spinner while a chapter switch is loading. Both take their text colour from the caller and draw
 * no press ripple, and neither holds state beyond a remembered interaction source.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders the shelf card; dark picks the card fill and the action text colour, while color tints
 * the status text and, at 10% alpha, the 0.5dp border. Only the action text calls onClick; the
 * rest of the card is not clickable.
 */
@Composable
internal fun ShelfJoinPrompt(
    color: Color,
    dark: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shadow is applied before clip so the shadow is drawn outside the rounded bounds instead of
    // being cut off; clip then precedes background so the fill takes the 18dp corners.
    Row(
        modifier
            .fillMaxWidth()
            .shadow(10.dp, RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp))
            .background(if (dark) Color(0xFF2C2C2E) else Color.White)
            .border(0.5.dp, color.copy(0.10f), RoundedCornerShape(18.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1 lets this text take the leftover width, pushing the action text to the row's
        // end.
        Text("已加入书架", Modifier.weight(1f), color = color, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        // The interaction source is remembered so it survives recomposition; with a null
        // indication the action text shows no ripple.
        val source = remember { MutableInteractionSource() }
        // The action text clips to a 14dp shape before clickable, so its touch area is the padded,
        // rounded pill rather than the bare glyphs.
        Text(
            "加入分组",
            Modifier.clip(RoundedCornerShape(14.dp)).clickable(source, null, onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
            color = Color(if (dark) 0xFFFF7A70 else 0xFFE74C3C),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Renders one chapter step button in a fixed 34 by 54dp pill; the caller decides both selected and
 * loading, and unselectedAlpha sets how faint the label is when the button is inactive.
 */
@Composable
internal fun ChapterNavButton(label: String, selected: Boolean, loading: Boolean, color: Color, unselectedAlpha: Float, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    // The button only responds when selected and not loading, so taps during a switch or on an
    // unselected button are ignored. The clip comes before clickable so the touch area follows the
    // 17dp rounded shape, and the null indication means no press ripple is drawn.
    Row(
        Modifier
            .height(34.dp)
            .width(54.dp)
            .clip(RoundedCornerShape(17.dp))
            .clickable(source, null, enabled = selected && !loading, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // While loading, a spinner and shorter text replace the label inside the same fixed 54dp
        // width, so everything is kept to one line at a smaller size.
        if (loading) {
            CircularProgressIndicator(
                Modifier.size(12.dp),
                color = color.copy(0.62f),
                strokeWidth = 1.6.dp,
            )
            Spacer(Modifier.width(4.dp))
            Text("切换中", color = color.copy(0.55f), fontSize = 10.sp, maxLines = 1)
        } else {
            // A selected label is drawn at 72% alpha and an unselected one at the caller's
            // unselectedAlpha, so apart from whether it responds to taps, the two states differ
            // only in opacity.
            Text(
                label,
                color = color.copy(if (selected) 0.72f else unselectedAlpha),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

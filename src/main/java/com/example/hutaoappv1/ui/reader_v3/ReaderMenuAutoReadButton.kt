/*
 * Draws two pill-shaped menu controls tinted by an accent color. One is a two-state mode segment
 * that cross-fades between its selected and unselected looks. The other is an always-filled
 * auto-read button with a play icon and a label. Both pick their label color by the same rule,
 * black only on an exact white accent and white otherwise, and both drop the ripple. Neither keeps
 * state beyond its interaction source; selection and click handling come from the caller.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One pill of a mode switch: the caller decides whether it is selected and what a click does.
 * Being private to this file, it does not clash with the segment of the same name in
 * ReaderMenuControls.kt, which takes different parameters and does not animate.
 */
@Composable
private fun ReadingModeSegment(
    text: String,
    selected: Boolean,
    textColor: Color,
    accentColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The selected pill fills with the accent at 0.92 alpha; unselected is transparent so the
    // surrounding bar shows through. Both colors animate over 220 ms, so switching modes
    // cross-fades rather than snapping.
    val bgAnimated by animateColorAsState(
        targetValue = if (selected) accentColor.copy(alpha = 0.92f) else Color.Transparent,
        animationSpec = tween(durationMillis = 220),
        label = "reader_mode_segment_bg"
    )
    // Contrast rule: only an exact Color.White accent gets black text; any other accent, even a
    // very light one, gets white text on the filled pill.
    val activeTextColor = if (accentColor == Color.White) Color.Black else Color.White
    // Unselected labels use the caller's text color dimmed to 0.66 alpha, so the selected segment
    // stands out without a second accent.
    val textAnimated by animateColorAsState(
        targetValue = if (selected) activeTextColor else textColor.copy(alpha = 0.66f),
        animationSpec = tween(durationMillis = 220),
        label = "reader_mode_segment_text"
    )
    // Remembered so the same source survives recomposition. It is passed to clickable together
    // with indication = null.
    val interactionSource = remember { MutableInteractionSource() }

    // Corner radius 16.dp is half the 32.dp height, which makes the segment a full pill.
    // indication = null suppresses the ripple; the color animation is the only press feedback.
    Box(
        modifier = modifier
            .height(32.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(bgAnimated)
            .clickable(interactionSource = interactionSource, indication = null, onClick = { onClick() }),
        contentAlignment = Alignment.Center
    ) {
        // The label color comes from textAnimated, so it fades in step with the background over
        // the same 220 ms.
        Text(
            text = text,
            color = textAnimated,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Always drawn as filled, unlike ReadingModeSegment, so it has no selected state and no animation.
 */
@Composable
internal fun AutoReadButton(
    textColor: Color,
    accentColor: Color,
    onClick: () -> Unit
) {
    // Same ripple-free click setup as the segment above, remembered across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    // The icon tint and the label share this color, so both stay readable on the 0.92-alpha accent
    // fill. With an accent of exactly Color.White, both turn black.
    val activeTextColor = if (accentColor == Color.White) Color.Black else Color.White
    // Radius 17.dp is half the 34.dp height, giving a full pill shape.
    Row(
        modifier = Modifier
            .height(34.dp)
            .clip(RoundedCornerShape(17.dp))
            .background(accentColor.copy(alpha = 0.92f))
            .clickable(interactionSource = interactionSource, indication = null, onClick = { onClick() })
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null because the adjacent text already labels the button.
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = activeTextColor
        )
        // A 3dp gap between the 15dp icon and the label. The 12dp horizontal padding keeps both
        // off the rounded ends.
        Spacer(Modifier.width(3.dp))
        // The label is fixed text; only the accent decides its color.
        Text(
            text = "自动阅读",
            color = activeTextColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

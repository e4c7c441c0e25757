/*
 * Renders one equally weighted cell of a row that flips between day and night display. The caller
 * owns the mode: tapping only invokes onDayNightToggle, and the new isDayMode value passed back in
 * drives two AnimatedContent blocks. Both blocks key on the same flag, so the icon and the label
 * change together.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Day/night toggle row item: a clickable column that shows
// an animated sun or moon icon above an animated day/night label.
@Composable
internal fun RowScope.DayNightToggleItem(
    isDayMode: Boolean,
    contentColor: Color,
    onDayNightToggle: () -> Unit
) {
    // weight(1f) gives this cell an equal share of the row's leftover width with other weighted
    // siblings. indication = null removes the ripple, and the remembered interaction source
    // survives recomposition. Because clickable comes before padding, the padded margin still
    // responds to taps.
    Column(
        modifier = Modifier
            .weight(1f)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDayNightToggle
            )
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // When the flag flips, the incoming icon fades in while growing from 70% to full size. The
        // outgoing icon fades out while shrinking to 70%. The content description reuses the label
        // text.
        AnimatedContent(
            targetState = isDayMode,
            transitionSpec = {
                (fadeIn() + scaleIn(initialScale = 0.7f)) togetherWith
                        (fadeOut() + scaleOut(targetScale = 0.7f))
            },
            label = "day_night_icon"
        ) { isDay ->
            Icon(
                imageVector = if (isDay) Icons.Outlined.WbSunny else Icons.Outlined.Bedtime,
                contentDescription = if (isDay) "日间" else "夜间",
                modifier = Modifier.size(26.dp),
                tint = contentColor
            )
        }
        // This spacer sets a fixed 6dp gap between the icon and the label.
        Spacer(modifier = Modifier.height(6.dp))
        // The label only cross-fades, with no scaling, so the text stays steady while it switches
        // in step with the icon above.
        AnimatedContent(
            targetState = isDayMode,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "day_night_label"
        ) { isDay ->
            Text(
                text = if (isDay) "日间" else "夜间",
                color = contentColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

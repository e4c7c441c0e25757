/*
 * Draws one action pair as a clickable outlined tag in a lazy list, showing the second value as
 * 12sp text and passing the first value to onActionClick when tapped.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.ui.theme.HutaoAppColors

private class GovernanceActionPreviewItems4(private val items: List<Pair<String, String>>, private val colors: HutaoAppColors, private val onActionClick: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ui = items[index]
        // Clip comes before clickable so the touch ripple stays inside the 14dp rounded corners,
        // and padding comes last so it sits inside both the border and the click area, which
        // widens the tap target.
        Box(modifier = Modifier.clip(RoundedCornerShape(14.dp)).border(1.dp, colors.divider, RoundedCornerShape(14.dp)).clickable { onActionClick(ui.first) }.padding(horizontal = 10.dp, vertical = 6.dp), contentAlignment = Alignment.TopStart) {
            Text(text = ui.second, color = colors.textPrimary, fontSize = 12.sp)
        }
    }
}

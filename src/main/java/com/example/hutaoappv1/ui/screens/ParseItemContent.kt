/*
 * Renders one suggestion row in a lazy list: a search icon and single-line suggestion text,
 * followed by a divider. Tapping anywhere on the full-width row clears focus and hands that
 * suggestion to the view model.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.hutaoappv1.ui.theme.HutaoAppColors

/**
 * 解析联想项内容
 */
@Composable
fun LazyItemScope.ParseItemContent(
    index: Int,
    items: List<String>,
    focusManager: FocusManager,
    parseViewModel: ParseViewModel,
    colors: HutaoAppColors,
) {
    // The index must be inside items. The string is read once here and captured by the click
    // handler.
    val suggestion = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Cleared before selecting, so the text field has let go of focus before the view
                // model acts on the choice.
                focusManager.clearFocus()
                parseViewModel.selectSuggestion(suggestion)
            }
            .padding(horizontal = 0.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Decorative only: the null content description keeps screen readers quiet, because the
        // text beside it says the same.
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = colors.textHint,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(12.dp))
        // Long suggestions are cut to one line with an ellipsis, so a row never grows past one
        // text line.
        Text(
            text = suggestion,
            color = colors.textPrimary,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // Drawn outside the Row, so it is not clickable. It follows every item, including the last.
    HorizontalDivider(color = colors.divider)
}

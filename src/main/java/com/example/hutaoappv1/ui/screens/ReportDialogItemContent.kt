/*
 * Renders one report-type option of a lazy list as a chip, highlighted when its id equals the
 * shared selected type.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.ReportDialogItemContent(index: Int, items: List<Pair<Int, String>>, selectedType: MutableIntState) {
    val item = items[index]
    val selected = selectedType.intValue == item.first
    SelectChip(
        label = item.second,
        selected = selected,
        onClick = remember(item) { ReportDialogSelectAction(item, selectedType) }
    )
}

/*
 * Renders one sheet row by unpacking a pair of DpItem values. The first and second values go to
 * DpGroupItem with the colors and view model.
 */
package com.example.hutaoappv1.ui.reader.dp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun LazyItemScope.DpSheetItemContent(
    group: Pair<DpItem, DpItem>,
    textColor: Color,
    subTextColor: Color,
    bgColor: Color,
    vm: DpViewModel
) {
    val (item, reply) = group
    DpGroupItem(
        item,
        reply,
        textColor = textColor,
        subTextColor = subTextColor,
        bgColor = bgColor,
        vm = vm
    )
}

/*
 * Renders the category at the given index as a chip, highlighted when its id equals the selected
 * parent id.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun BbsPublishCategoryItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<PublishCategoryItem>,
    selectedParentCateId: MutableIntState,
    selectedCateId: MutableIntState
) {
    val item = items[index]
    SelectChip(
        label = item.name,
        selected = selectedParentCateId.intValue == item.cateId,
        onClick = {
            selectedParentCateId.intValue = item.cateId
            selectedCateId.intValue = item.cateId
        }
    )
}

package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

/**
 * Draws one category pill and marks it selected when its cateId matches selectedCateId.
 */
internal class BookCircleCategoryItemContent(
    private val items: List<BbsCategoryItem>,
    private val selectedCateId: MutableIntState
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        FilterPill(
            label = item.name,
            selected = selectedCateId.intValue == item.cateId,
            onClick = remember(selectedCateId, item) {
                BookCircleCategoryPillAction(
                    item = item,
                    selectedCateId = selectedCateId
                )
            }
        )
    }
}

/*
 * Renders one category chip for the item at an index, selected when its cateId equals the current
 * selected id. The click handler is kept in the composer and rebuilt only when the state object or
 * item changes, so recompositions reuse it.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState

// Category chip content for the publish screen's items() list.
internal class BbsPublishItemsContent(
    private val items: List<Any?>,
    private val selectedCateIdState: MutableIntState,
) : (androidx.compose.foundation.lazy.LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Each list element is cast to PublishCategoryItem, so the list must hold only that type.
        val item = items[index] as PublishCategoryItem
        composer.startReplaceGroup(-1354299125)
        val selectedCateId = bbsPublishSelectedCateId(selectedCateIdState)
        // Click action is remembered per item and selection state.
        val invalid = composer.changed(selectedCateIdState) or composer.changed(item)
        var onClick = composer.rememberedValue()
        if (invalid || onClick === Composer.Empty) {
            onClick = BbsPublishSelectCategory(item, selectedCateIdState)
            composer.updateRememberedValue(onClick)
        }
        @Suppress("UNCHECKED_CAST")
        SelectChip(item.name, item.cateId == selectedCateId, onClick as () -> Unit, composer, 0)
        composer.endReplaceGroup()
    }
}

/*
 * A click handler that, when invoked, stores the item's cateId as the selected category.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableIntState

internal class BbsPublishSelectCategory(
  private val item: PublishCategoryItem,
  private val selectedCateIdState: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    bbsPublishSetSelectedCateId(selectedCateIdState, item.cateId)
  }
}

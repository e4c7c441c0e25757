/*
 * Selects the item's cateId as the parent category when invoked as a click handler.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableIntState

internal class BbsPublishSelectParentCategory(
  private val item: PublishCategoryItem,
  private val selectedParentCateIdState: MutableIntState,
  private val selectedCateIdState: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    bbsPublishSetSelectedParentCateId(selectedParentCateIdState, item.cateId)
    // Clears the child choice, which belonged to the previous parent.
    bbsPublishSetSelectedCateId(selectedCateIdState, 0)
  }
}

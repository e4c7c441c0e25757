/*
 * Click callback that makes its item's cateId the selected category id.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableIntState

internal class BookCircleCategorySelectAction(
    private val item: BbsCategoryItem,
    private val selectedCateIdState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selectedCateIdState.intValue = item.cateId
    }
}

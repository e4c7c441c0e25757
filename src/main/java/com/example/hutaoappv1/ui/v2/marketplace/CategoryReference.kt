/*
 * Passes a chosen category id straight to the view model's selectCategory.
 */
package com.example.hutaoappv1.ui.v2.marketplace

internal class CategoryReference(
    private val viewModel: MarketplaceV2ViewModel
) : (Int) -> Unit {
    override fun invoke(categoryId: Int) =
        viewModel.selectCategory(categoryId)
}

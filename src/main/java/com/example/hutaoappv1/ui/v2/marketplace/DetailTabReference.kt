/*
 * Passes the chosen detail tab index to the view model's selectDetailTab.
 */
package com.example.hutaoappv1.ui.v2.marketplace

internal class DetailTabReference(
    private val viewModel: MarketplaceV2ViewModel
) : (Int) -> Unit {
    override fun invoke(index: Int) = viewModel.selectDetailTab(index)
}

/*
 * Forwards a chosen detail tab index to the view model.
 */
package com.example.hutaoappv1.ui.screens.marketplace

class MarketplaceDetailTabSelector(private val viewModel: MarketplaceViewModel) : (Int) -> Unit {
    override fun invoke(tab: Int) = viewModel.selectDetailTab(tab)
}

/*
 * Forwards a chosen order tab index to the view model.
 */
package com.example.hutaoappv1.ui.screens.marketplace

class MarketplaceOrderTabSelector(private val viewModel: MarketplaceViewModel) : (Int) -> Unit {
    override fun invoke(tab: Int) = viewModel.selectOrderTab(tab)
}

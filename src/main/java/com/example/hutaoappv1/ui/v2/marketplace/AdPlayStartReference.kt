/*
 * Calls the view model's onAdPlayStart each time this callback is invoked.
 */
package com.example.hutaoappv1.ui.v2.marketplace

internal class AdPlayStartReference(
    private val viewModel: MarketplaceV2ViewModel
) : () -> Unit {
    override fun invoke() = viewModel.onAdPlayStart()
}

/*
 * Forwards each ad play error message to the view model's onAdPlayError.
 */
package com.example.hutaoappv1.ui.v2.marketplace

internal class AdPlayErrorReference(
    private val viewModel: MarketplaceV2ViewModel
) : (String) -> Unit {
    override fun invoke(error: String) = viewModel.onAdPlayError(error)
}

/*
 * Forwards each ad load error message to the view model's onAdLoadError.
 */
package com.example.hutaoappv1.ui.v2.marketplace

internal class AdLoadErrorReference(
    private val viewModel: MarketplaceV2ViewModel
) : (String) -> Unit {
    override fun invoke(error: String) = viewModel.onAdLoadError(error)
}

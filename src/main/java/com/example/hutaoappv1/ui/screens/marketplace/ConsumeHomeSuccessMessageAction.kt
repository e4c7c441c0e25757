/*
 * Wraps the view model's call that consumes the home success message as a no-argument callback.
 */
package com.example.hutaoappv1.ui.screens.marketplace

class ConsumeHomeSuccessMessageAction(private val viewModel: MarketplaceViewModel) : () -> Unit {
    override fun invoke() = viewModel.consumeHomeSuccessMessage()
}

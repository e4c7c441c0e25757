package com.example.hutaoappv1.ui.v2.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to selectFilter on the given view model, passable where an (Int) -> Unit is
 * expected; receiver must be a RedeemCodeV2ViewModel or invoke throws ClassCastException.
 */
private class RedeemCodeFilterReference(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        RedeemCodeV2ViewModel::class.java,
        "selectFilter",
        "selectFilter(I)V",
        0
    ),
    (Int) -> Unit {
    override fun invoke(filterIndex: Int) {
        (receiver as RedeemCodeV2ViewModel).selectFilter(filterIndex)
    }
}

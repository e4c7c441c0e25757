/*
 * Wraps an untyped receiver as an Int callback that passes each filter index to selectFilter; a
 * receiver that is not a RedeemCodeV2ViewModel throws ClassCastException on invoke.
 */
package com.example.hutaoappv1.ui.v2.profile

private class RedeemCodeFilterReference(private val receiver: Any) : (Int) -> Unit {
    override fun invoke(filterIndex: Int) {
        (receiver as RedeemCodeV2ViewModel).selectFilter(filterIndex)
    }
}

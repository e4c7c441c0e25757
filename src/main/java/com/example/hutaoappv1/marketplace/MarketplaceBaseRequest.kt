/*
 * Carries a merchant id and site id pair as a request payload.
 */
package com.example.hutaoappv1.marketplace

data class MarketplaceBaseRequest(
    val merchant_id: Int,
    val site_id: Int
)

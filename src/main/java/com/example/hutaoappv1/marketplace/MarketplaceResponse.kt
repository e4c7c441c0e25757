/*
 * Generic response wrapper with a status code, a message and optional data.
 */
package com.example.hutaoappv1.marketplace

data class MarketplaceResponse<T>(
    val code: Int,
    val message: String,
    val data: T? = null
)

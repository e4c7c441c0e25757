/*
 * Reward fields from a redemption; each is nullable, so absent values stay null.
 */
package com.example.hutaoappv1.marketplace

data class RedeemCodeRewardResult(
    val expiration_time: String? = null,
    val seconds: Long? = null,
    val points: Int? = null,
    val remaining_points: Int? = null,
    val level: Int? = null
)

/*
 * Generic outcome holding a status code, message and optional payload.
 */
package com.example.hutaoappv1.marketplace

data class MarketplaceRepoResult<T>(
    val code: Int,
    val message: String,
    val data: T? = null
) {
    /**
     * Recomputed on each read: only code 0 counts as success.
     */
    val success: Boolean
        get() = code == 0
}

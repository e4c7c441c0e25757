/*
 * Fetches the marketplace category list for the home screen by passing the repository's result
 * straight through, reading and writing no ViewModel state.
 */
package com.example.hutaoappv1.ui.v2.marketplace

import com.example.hutaoappv1.marketplace.MarketplaceCategoriesData
import com.example.hutaoappv1.marketplace.MarketplaceRepoResult
import com.example.hutaoappv1.marketplace.MarketplaceRepository

internal suspend fun MarketplaceV2ViewModel.loadHomeCategoriesDeferred(): MarketplaceRepoResult<MarketplaceCategoriesData?> {
    return MarketplaceRepository.getCategories()
}

/*
 * Loads home-screen goods for whichever category homeState holds when the call runs, with fixed
 * arguments 1 and 20.
 */
package com.example.hutaoappv1.ui.v2.marketplace

import com.example.hutaoappv1.marketplace.MarketplaceGoodsListData
import com.example.hutaoappv1.marketplace.MarketplaceRepoResult
import com.example.hutaoappv1.marketplace.MarketplaceRepository

internal suspend fun MarketplaceV2ViewModel.loadHomeGoodsDeferred(): MarketplaceRepoResult<MarketplaceGoodsListData?> {
    return MarketplaceRepository.getGoods(homeState.selectedCategoryId, 1, 20)
}

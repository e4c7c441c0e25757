/*
 * Loads the marketplace home screen: it flags loading or refreshing, fetches the profile,
 * categories and first goods page concurrently, then merges the results into homeState. The star
 * balance falls back to the cached session points when the profile call is skipped or fails.
 */
package com.example.hutaoappv1.ui.screens.marketplace

import androidx.lifecycle.viewModelScope
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.marketplace.MarketplaceRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

fun MarketplaceViewModel.loadHome(
    refresh: Boolean,
    notifyRefreshSuccess: Boolean
) {
    viewModelScope.launch {
        homeState = if (refresh) {
            homeState.copy(
                isRefreshing = true,
                starBalance = UserSession.userInfo.points,
                errorMessage = null
            )
        } else {
            homeState.copy(
                isLoading = true,
                starBalance = UserSession.userInfo.points,
                errorMessage = null
            )
        }

        // Profile, categories and goods are fetched in parallel
        val profileDeferred = async {
            // Logged-out users skip the profile call, and the null result is treated as a failure
            // below.
            if (!UserSession.isLoggedIn) {
                null
            } else {
                MarketplaceRepository.refreshUserInfo()
            }
        }
        val categoryDeferred = async {
            MarketplaceRepository.getCategories()
        }
        val goodsDeferred = async {
            MarketplaceRepository.getGoods(
                categoryId = homeState.selectedCategoryId,
                page = 1
            )
        }

        val profileResult = profileDeferred.await()
        val categoryResult = categoryDeferred.await()
        val goodsResult = goodsDeferred.await()

        // A failed category call yields an empty list rather than keeping the old categories.
        val categories = if (categoryResult.success) {
            categoryResult.data?.categories.orEmpty()
        } else {
            emptyList()
        }

        if (profileResult != null && profileResult.success) {
            homeState = homeState.copy(starBalance = profileResult.data ?: UserSession.userInfo.points)
        } else {
            homeState = homeState.copy(starBalance = UserSession.userInfo.points)
        }

        if (goodsResult.success) {
            val data = goodsResult.data
            // hasMore compares the items covered so far with the total: page 2 with limit 10 and
            // total 25 gives 20 < 25, so more remain; missing fields default to page 1, limit 10
            // and total 0.
            homeState = homeState.copy(
                categories = categories,
                goods = data?.list.orEmpty(),
                page = data?.page ?: 1,
                hasMore = (data?.page ?: 1) * (data?.limit ?: 10) < (data?.total ?: 0),
                isLoading = false,
                isRefreshing = false,
                errorMessage = null,
                refreshSuccessEventId = if (notifyRefreshSuccess) {
                    // A fresh timestamp gives a new event id; otherwise the previous id is kept,
                    // so no new success event is signalled.
                    System.currentTimeMillis()
                } else {
                    homeState.refreshSuccessEventId
                }
            )
            homeInitialized = true
        } else {
            // On failure a refresh clears the goods, while an initial load keeps whatever goods
            // were already shown.
            homeState = homeState.copy(
                categories = categories,
                isLoading = false,
                isRefreshing = false,
                goods = if (refresh) emptyList() else homeState.goods,
                errorMessage = goodsResult.message
            )
        }
    }
}

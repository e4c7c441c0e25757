/*
 * Refreshes the user's info for the home screen only when a session is logged in.
 */
package com.example.hutaoappv1.ui.v2.marketplace

import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.marketplace.MarketplaceRepoResult
import com.example.hutaoappv1.marketplace.MarketplaceRepository

internal suspend fun MarketplaceV2ViewModel.loadHomeProfileDeferred(): MarketplaceRepoResult<Int?>? {
    if (!UserSession.isLoggedIn) {
        // A null return means the refresh was skipped, not that the repository failed.
        return null
    }
    return MarketplaceRepository.refreshUserInfo()
}

/*
 * Refreshes the user's info for the points screen only when a session is logged in.
 */
package com.example.hutaoappv1.ui.v2.marketplace

import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.marketplace.MarketplaceRepoResult
import com.example.hutaoappv1.marketplace.MarketplaceRepository

internal suspend fun MarketplaceV2ViewModel.loadPointsProfileDeferred(): MarketplaceRepoResult<Int?>? {
    if (!UserSession.isLoggedIn) {
        // Null marks the skipped refresh, separate from any repository result a caller handles.
        return null
    }
    return MarketplaceRepository.refreshUserInfo()
}

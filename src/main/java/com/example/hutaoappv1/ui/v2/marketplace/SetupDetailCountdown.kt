package com.example.hutaoappv1.ui.v2.marketplace

import kotlinx.coroutines.delay

internal suspend fun MarketplaceV2ViewModel.setupDetailCountdown(targetAtMillis: Long) {
    while (true) {
        val remainingMs = targetAtMillis - System.currentTimeMillis()
        if (remainingMs <= 0L) {
            // Once the target passes, zero seconds are shown and hasLocallyUnlockedSaleStart is set before the
            // loop ends.
            detailState = detailState.copy(countdownSeconds = 0, hasLocallyUnlockedSaleStart = true)
            break
        }
        detailState = detailState.copy(countdownSeconds = marketplaceV2DisplaySeconds(targetAtMillis))
        // Sleeps at most the remaining time, so a target 300 ms away wakes after 300 ms rather
        // than a full second.
        delay(minOf(1000L, remainingMs))
    }
}

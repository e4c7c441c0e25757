/*
 * Passes the ad id to pollAdStatus and returns its Result unchanged.
 */
package com.example.hutaoappv1.ui.screens

import com.google.gson.Gson

internal suspend fun fetchAdStatusResult(gson: Gson, guanggaoId: String): Result<AdStatusResult> {
    return pollAdStatus(gson, guanggaoId)
}

/*
 * Returns fetchRewardRules's Result for the reward rules without changing it.
 */
package com.example.hutaoappv1.ui.screens

import com.google.gson.Gson

internal fun fetchRewardRulesResult(gson: Gson): Result<RewardRulesState> {
    return fetchRewardRules(gson)
}

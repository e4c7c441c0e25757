/*
 * Suspend lambda that calls fetchRewardV2Rules with the given Gson and returns its Result of rules
 * state unchanged to the caller.
 */
package com.example.hutaoappv1.ui.v2.profile

import com.google.gson.Gson

internal class FetchRulesResultLambda(private val gson: Gson) : suspend (kotlinx.coroutines.CoroutineScope) -> kotlin.Result<VideoRewardV2RulesState> {
    override suspend fun invoke(coroutineScope: kotlinx.coroutines.CoroutineScope): kotlin.Result<VideoRewardV2RulesState> {
        return com.example.hutaoappv1.ui.v2.profile.fetchRewardV2Rules(gson)
    }
}

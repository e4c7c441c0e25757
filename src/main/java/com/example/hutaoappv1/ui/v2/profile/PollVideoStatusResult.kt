/*
 * Suspend lambda that calls pollVideoV2AdStatus for the given guanggaoId with the shared Gson and
 * returns that Result of status unchanged.
 */
package com.example.hutaoappv1.ui.v2.profile

import com.google.gson.Gson

internal class PollVideoStatusResult(private val gson: Gson, private val guanggaoId: String) : suspend (kotlinx.coroutines.CoroutineScope) -> kotlin.Result<VideoRewardV2StatusResult> {
    override suspend fun invoke(coroutineScope: kotlinx.coroutines.CoroutineScope): kotlin.Result<VideoRewardV2StatusResult> {
        return com.example.hutaoappv1.ui.v2.profile.pollVideoV2AdStatus(gson, guanggaoId)
    }
}

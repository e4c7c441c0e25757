/*
 * Suspend lambda that calls createVideoV2Ad with the shared Gson and returns its string Result
 * unchanged.
 */
package com.example.hutaoappv1.ui.v2.profile

import com.google.gson.Gson

internal class CreateVideoAdResult(private val gson: Gson) : suspend (kotlinx.coroutines.CoroutineScope) -> kotlin.Result<String> {
    override suspend fun invoke(coroutineScope: kotlinx.coroutines.CoroutineScope): kotlin.Result<String> {
        return com.example.hutaoappv1.ui.v2.profile.createVideoV2Ad(gson)
    }
}

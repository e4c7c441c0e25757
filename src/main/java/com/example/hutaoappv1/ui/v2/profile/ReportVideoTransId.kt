/*
 * Suspend lambda that sends a transaction id for the given guanggaoId through reportVideoV2TransId
 * and discards whatever that call returns.
 */
package com.example.hutaoappv1.ui.v2.profile

import com.google.gson.Gson

internal class ReportVideoTransId(private val gson: Gson, private val guanggaoId: String, private val transId: String) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: kotlinx.coroutines.CoroutineScope) {
        com.example.hutaoappv1.ui.v2.profile.reportVideoV2TransId(gson, guanggaoId, transId)
    }
}

/*
 * Runs after a rewarded video ad to look up its reward. It reads the transaction id captured in
 * the shared ref, moves the flow to POLLING, and queries the reward status. It then stores the
 * result or shows a timeout toast, returns the flow to IDLE and reloads the rules.
 */
package com.example.hutaoappv1.ui.v2.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class PollRewardStatus(private val transIdReceived: Ref.ObjectRef<String>, private val context: Context, private val adFlowState: MutableState<VideoRewardV2FlowState>, private val gson: Gson, private val guanggaoId: String, private val rewardResult: MutableState<VideoRewardV2StatusResult?>, private val scope: CoroutineScope, private val onNavigateToLogin: Function0<Unit>, private val isLoadingRules: MutableState<Boolean>, private val loadError: MutableState<String>, private val rulesState: MutableState<VideoRewardV2RulesState>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Without a transaction id from the ad there is nothing to poll for
        val tid = transIdReceived.element
        if (tid == null) {
            adFlowState.value = com.example.hutaoappv1.ui.v2.profile.VideoRewardV2FlowState.IDLE
            return
        }
        // POLLING is set before the query starts, so observers of adFlowState see it for the whole
        // wait.
        adFlowState.value = com.example.hutaoappv1.ui.v2.profile.VideoRewardV2FlowState.POLLING
        // The status query runs on the IO dispatcher, and invoke suspends until it finishes.
        val result = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { com.example.hutaoappv1.ui.v2.profile.pollVideoV2AdStatus(gson, guanggaoId) }
        if (result.isSuccess) {
            rewardResult.value = result.getOrNull()
        } else {
            android.widget.Toast.makeText(context, "查询奖励状态超时，请稍后查看", android.widget.Toast.LENGTH_SHORT).show()
        }
        // IDLE is set after both the success path and the failure path.
        adFlowState.value = com.example.hutaoappv1.ui.v2.profile.VideoRewardV2FlowState.IDLE
        // Rules are reloaded after every finished poll, using the outer scope rather than the
        // coroutine running this lambda.
        com.example.hutaoappv1.ui.v2.profile.fetchRules(scope, context, onNavigateToLogin, isLoadingRules, loadError, gson, rulesState)
    }
}

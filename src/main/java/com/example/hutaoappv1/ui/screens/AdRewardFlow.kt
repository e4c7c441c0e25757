/*
 * Finishes a rewarded ad flow by querying the reward status for an ad id and then refreshing the
 * reward rules. A successful result is stored and the reward dialog is opened; a failure only
 * shows a toast.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleAdRewardStatus(
    context: Context,
    gson: Gson,
    guanggaoId: String,
    rewardResult: MutableState<AdStatusResult?>,
    showRewardDialog: MutableState<Boolean>,
    adFlowState: MutableState<AdFlowState>,
    scope: CoroutineScope,
    isLoadingRules: MutableState<Boolean>,
    loadError: MutableState<String?>,
    rulesState: MutableState<RewardRulesState?>,
    onNavigateToLogin: () -> Unit
) {
    // The status query runs on Dispatchers.IO, and the state writes and toast below run after
    // withContext returns to the caller's context.
    val statusResult = withContext(Dispatchers.IO) {
        fetchAdStatusResult(gson, guanggaoId)
    }
    if (statusResult.isSuccess) {
        rewardResult.value = statusResult.getOrNull()
        showRewardDialog.value = true
    } else {
        Toast.makeText(context, "查询奖励状态超时，请稍后查看", Toast.LENGTH_SHORT).show()
    }
    // The flow returns to IDLE on both success and failure, so it cannot stay stuck in an earlier
    // state after the query.
    adFlowState.value = AdFlowState.IDLE
    // The rules are fetched again whether or not the status query succeeded.
    fetchRules(scope, isLoadingRules, loadError, gson, rulesState, context, onNavigateToLogin)
}

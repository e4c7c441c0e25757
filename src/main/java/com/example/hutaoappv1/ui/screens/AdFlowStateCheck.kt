/*
 * Sets the next ad-flow state from whether a transaction id has arrived. With an id, it moves to
 * POLLING and handles reward status in a coroutine on the receiving scope. Without one, it goes
 * back to IDLE.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 广告流程状态处理：根据是否收到 transaction_id 设置 IDLE/POLLING 状态并启动轮询
 */
internal suspend fun CoroutineScope.adFlowStateCheck(
    transIdReceived: Ref.ObjectRef<String?>,
    adFlowState: MutableState<AdFlowState>,
    context: Context,
    gson: Gson,
    guanggaoId: String,
    rewardResult: MutableState<AdStatusResult?>,
    showRewardDialog: MutableState<Boolean>,
    rewardScope: CoroutineScope,
    isLoadingRules: MutableState<Boolean>,
    loadError: MutableState<String?>,
    rulesState: MutableState<RewardRulesState?>,
    onNavigateToLogin: () -> Unit
) {
    // The ref's element is read only once here, so setting it later does not run this check again.
    if (transIdReceived.element != null) {
        // If we have transaction_id, transition to POLLING state
        setAdFlowState(adFlowState, AdFlowState.POLLING)

        // Start polling reward/status in background
        launch {
            // Launching keeps the caller from waiting on the reward handling. It runs as a child
            // of the receiver scope, so cancelling that scope also cancels it.
            handleAdRewardStatus(context, gson, guanggaoId, rewardResult, showRewardDialog, adFlowState, rewardScope, isLoadingRules, loadError, rulesState, onNavigateToLogin)
        }
    } else {
        setAdFlowState(adFlowState, AdFlowState.IDLE)
    }
}

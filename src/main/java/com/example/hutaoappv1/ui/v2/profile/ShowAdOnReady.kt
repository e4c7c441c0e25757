/*
 * Suspend lambda that sets the shared ad flow state to PLAYING and then asks AdManager to show an
 * ad on the activity. The state changes before showIfReady runs.
 */
package com.example.hutaoappv1.ui.v2.profile

import android.app.Activity
import androidx.compose.runtime.MutableState

internal class ShowAdOnReady(private val activity: Activity, private val adFlowState: MutableState<VideoRewardV2FlowState>) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: kotlinx.coroutines.CoroutineScope) {
        adFlowState.value = com.example.hutaoappv1.ui.v2.profile.VideoRewardV2FlowState.PLAYING
        com.example.hutaoappv1.ad.AdManager.showIfReady(activity)
    }
}

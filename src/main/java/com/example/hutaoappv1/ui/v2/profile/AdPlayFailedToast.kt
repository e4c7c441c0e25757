/*
 * Suspend lambda for when a video ad fails to play. It resets the shared ad flow state to IDLE and
 * then shows a short toast that ends with the given message.
 */
package com.example.hutaoappv1.ui.v2.profile

import android.content.Context
import androidx.compose.runtime.MutableState

internal class AdPlayFailedToast(private val context: Context, private val msg: String, private val adFlowState: MutableState<VideoRewardV2FlowState>) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: kotlinx.coroutines.CoroutineScope) {
        adFlowState.value = com.example.hutaoappv1.ui.v2.profile.VideoRewardV2FlowState.IDLE
        android.widget.Toast.makeText(context, "广告播放失败: $msg", android.widget.Toast.LENGTH_SHORT).show()
    }
}

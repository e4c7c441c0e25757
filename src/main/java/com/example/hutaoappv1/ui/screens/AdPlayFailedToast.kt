/*
 * Handles an ad play failure: resets the ad flow to IDLE, then shows a short toast with the
 * message appended.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal fun showAdPlayFailed(context: Context, msg: String, adFlowState: MutableState<AdFlowState>) {
    adFlowState.value = AdFlowState.IDLE
    Toast.makeText(context, "广告播放失败: $msg", Toast.LENGTH_SHORT).show()
}

/*
 * Starts ad playback by setting the flow to PLAYING before asking AdManager to show the ad if it
 * is ready.
 */
package com.example.hutaoappv1.ui.screens

import android.app.Activity

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.ad.AdManager

internal fun startAdPlayback(activity: Activity, adFlowState: MutableState<AdFlowState>) {
    adFlowState.value = AdFlowState.PLAYING
    AdManager.showIfReady(activity)
}

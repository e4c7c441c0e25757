/*
 * Lists the five stages of the ad flow, from IDLE to POLLING.
 */
package com.example.hutaoappv1.ui.screens

/**
 * 广告流程状态机
 */
internal enum class AdFlowState {
    IDLE, CREATING, LOADING_AD, PLAYING, POLLING
}

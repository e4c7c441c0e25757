/*
 * Function object that writes each download progress value straight into Compose state for the UI.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

private class VideoProgressCallback(
    private val videoDownloadProgress: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        videoDownloadProgress.value = progress
    }
}

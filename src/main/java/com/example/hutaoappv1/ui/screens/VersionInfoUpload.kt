/*
 * Awaits LogUploader.upload, clears the uploading flag, then stores either the returned log id or
 * the error message, leaving the other state unchanged.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.log.LogUploader

internal suspend fun uploadVersionInfoLog(
    isUploading: MutableState<Boolean>,
    uploadResultId: MutableState<String>,
    uploadError: MutableState<String>
) {
    val result = LogUploader.upload()
    isUploading.value = false
    if (result.success) {
        // A null log id is stored as an empty string.
        uploadResultId.value = result.logId.orEmpty()
    } else {
        uploadError.value = result.message
    }
}

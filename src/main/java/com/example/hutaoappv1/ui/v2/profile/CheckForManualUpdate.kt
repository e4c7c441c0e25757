/*
 * Checks for an app update on request, clears the caller's in-progress flag after the check
 * returns, then reports the result in a toast.
 */
package com.example.hutaoappv1.ui.v2.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.update.AppUpdateManager

suspend fun checkForManualUpdate(context: Context, isCheckingUpdate: MutableState<Boolean>) {
    val result = AppUpdateManager.checkVersion(true)
    isCheckingUpdate.value = false
    showManualUpdateCheckToast(context, result)
}

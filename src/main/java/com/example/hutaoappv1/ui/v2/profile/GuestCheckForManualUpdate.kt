/*
 * Guest variant with the same flow: it awaits the version check, resets the in-progress flag, then
 * shows the result as a toast.
 */
package com.example.hutaoappv1.ui.v2.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.update.AppUpdateManager

suspend fun guestCheckForManualUpdate(context: Context, isCheckingUpdate: MutableState<Boolean>) {
    val result = AppUpdateManager.checkVersion(true)
    isCheckingUpdate.value = false
    showManualUpdateCheckToast(context, result)
}

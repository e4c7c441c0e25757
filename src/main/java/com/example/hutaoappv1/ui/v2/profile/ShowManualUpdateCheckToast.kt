/*
 * Maps every update-check outcome to a short Chinese toast and shows it. The when must cover every
 * AppUpdateCheckResult value, so adding a value needs a new branch here.
 */
package com.example.hutaoappv1.ui.v2.profile

import android.content.Context
import android.widget.Toast
import com.example.hutaoappv1.update.AppUpdateCheckResult

/**
 * The outcome of a check the user started; a found update also opens MainApp's update dialog.
 */
fun showManualUpdateCheckToast(context: Context, result: AppUpdateCheckResult) {
    val message = when (result) {
        AppUpdateCheckResult.UPDATE_AVAILABLE -> "发现新版本"
        AppUpdateCheckResult.NO_UPDATE -> "已是最新版本"
        AppUpdateCheckResult.FAILED -> "检查更新失败，请稍后重试"
        AppUpdateCheckResult.POSTPONED -> "已延后提醒"
        AppUpdateCheckResult.BUSY -> "正在检查更新…"
    }
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

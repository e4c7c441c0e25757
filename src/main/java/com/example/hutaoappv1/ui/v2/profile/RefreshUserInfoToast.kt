/*
 * Awaits a user-info refresh, clears the refreshing flag, then shows a toast for success or
 * failure.
 */
package com.example.hutaoappv1.ui.v2.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.ui.screens.refreshUserInfo

/**
 * 刷新用户信息 + Toast 提示
 */
suspend fun refreshUserInfoToast(context: Context, isRefreshing: MutableState<Boolean>) {
    val ok = refreshUserInfo(context)
    // The flag is reset before the toast, whether ok is true or false.
    isRefreshing.value = false
    Toast.makeText(context, if (ok) "已刷新" else "刷新失败", Toast.LENGTH_SHORT).show()
}

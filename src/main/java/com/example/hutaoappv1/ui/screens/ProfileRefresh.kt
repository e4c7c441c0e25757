/*
 * Awaits refreshUserInfo, clears the refreshing flag whether or not it succeeded, and shows a
 * toast only on success.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun refreshProfile(
    context: Context,
    isRefreshing: MutableState<Boolean>
) {
    val success = refreshUserInfo(context)
    isRefreshing.value = false
    if (success) Toast.makeText(context, "已刷新", Toast.LENGTH_SHORT).show()
}

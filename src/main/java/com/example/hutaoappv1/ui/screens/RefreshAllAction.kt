/*
 * Wraps refreshAll as a no-argument callback that passes it the shared refreshing flag and refresh
 * token on every call.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class RefreshAllAction(
    private val isRefreshing: MutableState<Boolean>,
    private val refreshToken: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        refreshAll(isRefreshing, refreshToken)
    }
}

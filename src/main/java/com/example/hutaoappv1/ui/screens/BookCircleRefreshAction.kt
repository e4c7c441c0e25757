/*
 * Refresh callback that passes the shared refreshing flag and refresh counter to refreshAll each
 * time it is invoked.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class BookCircleRefreshAction(
    private val isRefreshing: MutableState<Boolean>,
    private val refreshToken: MutableIntState
) : () -> Unit {
    override fun invoke() {
        refreshAll(
            isRefreshing = isRefreshing,
            refreshToken = refreshToken
        )
    }
}

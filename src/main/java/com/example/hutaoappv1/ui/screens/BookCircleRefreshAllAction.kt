/*
 * Wraps refreshAll, with the refreshing flag and the refresh token, as a no-argument click
 * callback.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class BookCircleRefreshAllAction(
    private val isRefreshingState: MutableState<Boolean>,
    private val refreshTokenState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        refreshAll(isRefreshingState, refreshTokenState)
    }
}

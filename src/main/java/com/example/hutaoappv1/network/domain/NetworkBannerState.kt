/*
 * Holds one process-wide banner as a StateFlow for observers. Lost has priority: the two plain
 * error calls leave it in place, and only showLost or clear replace it.
 */
package com.example.hutaoappv1.network.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 网络断线状态条的全局状态。
 */
object NetworkBannerState {

    sealed interface Banner {
        data object None : Banner
        data object ServerUnavailable : Banner
        data object LocalNetworkError : Banner
        data class Lost(val buttonText: String, val pageTitle: String, val html: String) : Banner
    }

    private val _state = MutableStateFlow<Banner>(Banner.None)
    val state: StateFlow<Banner> = _state.asStateFlow()

    fun showLocalNetworkError() {
        // If the state is Lost, showing a local error is ignored; from None or ServerUnavailable
        // it switches.
        if (_state.value !is Banner.Lost) {
            _state.value = Banner.LocalNetworkError
        }
    }

    fun showServerUnavailable() {
        if (_state.value !is Banner.Lost) {
            _state.value = Banner.ServerUnavailable
        }
    }

    fun showLost(buttonText: String, pageTitle: String, html: String) {
        // Always overwrites, even an existing Lost with new content.
        _state.value = Banner.Lost(buttonText, pageTitle, html)
    }

    fun clear() {
        _state.value = Banner.None
    }
}

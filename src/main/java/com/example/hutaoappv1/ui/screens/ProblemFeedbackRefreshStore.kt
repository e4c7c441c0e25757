/*
 * Shares a version counter as a StateFlow; each bump raises it by one, so collectors always see a
 * new value.
 */
package com.example.hutaoappv1.ui.screens

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object ProblemFeedbackRefreshStore {
    private val versionFlow = MutableStateFlow(0)
    val version: StateFlow<Int> = versionFlow

    fun bump() {
        versionFlow.value = versionFlow.value + 1
    }
}

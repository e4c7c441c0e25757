/*
 * Shows a settings message as a snackbar, suspending until it is dismissed.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.material3.SnackbarHostState

internal suspend fun showGroupChatSettingsToast(
    snackbarHostState: SnackbarHostState,
    message: String
) {
    snackbarHostState.showSnackbar(message)
}

/*
 * Shows the message in the given snackbar host; showSnackbar suspends until it is dismissed.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.material3.SnackbarHostState

internal suspend fun showDirectChatToast(
    snackbarHostState: SnackbarHostState,
    message: String
) {
    snackbarHostState.showSnackbar(message)
}

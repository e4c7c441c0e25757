package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

/* One-line reads and writes of the chat's media states, as the media preview's pieces call them. */

internal fun previewVideoUrlOf(state: MutableState<String?>): String = state.value.orEmpty()

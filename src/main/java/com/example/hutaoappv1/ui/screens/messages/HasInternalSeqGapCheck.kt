package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.State
import com.example.hutaoappv1.im.data.local.ImMessageEntity

/**
 * Reads the state's current value, so a call during composition subscribes to later list changes.
 */
internal fun hasInternalSeqGapOf(messageEntities: State<List<ImMessageEntity>>): Boolean {
    return hasInternalSeqGap(messageEntities.value)
}

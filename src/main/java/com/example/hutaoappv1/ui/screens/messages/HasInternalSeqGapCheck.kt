package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.State
import com.example.hutaoappv1.im.data.local.ImMessageEntity

/**
 * Reads the state's current value, so a call during composition subscribes to later list changes.
 */
internal fun hasInternalSeqGapOf(messageEntities: State<List<ImMessageEntity>>): Boolean {
    return hasInternalSeqGap(messageEntities.value)
}

/**
 * True when the server messages of the list (those with a seq) skip a seq between the oldest and
 * the newest, i.e. some messages in between are not stored locally.
 */
internal fun hasInternalSeqGap(messages: List<ImMessageEntity>): Boolean {
    val seqs = messages.mapNotNull { it.seq }.filter { it > 0 }.distinct().sorted()
    return seqs.zipWithNext().any { (a, b) -> b - a > 1 }
}

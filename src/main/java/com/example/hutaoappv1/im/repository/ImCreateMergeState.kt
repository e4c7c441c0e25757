/*
 * Immutable value holding a merge ID, a title and a message count.
 */
package com.example.hutaoappv1.im.repository

data class ImCreateMergeState(
    val mergeId: String,
    val title: String,
    val msgCount: Int
)

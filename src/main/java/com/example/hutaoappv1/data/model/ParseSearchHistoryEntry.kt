/*
 * Holds one saved parse input, whether it looked like a URL, and its time in seconds.
 */
package com.example.hutaoappv1.data.model

import com.google.gson.annotations.SerializedName

data class ParseSearchHistoryEntry(
    val text: String,
    @SerializedName("is_url")
    val isURL: Boolean,
    @SerializedName("created_at")
    val createdAt: Long,
)

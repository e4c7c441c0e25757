/*
 * Pairs a dp_idx value from JSON with its count, both defaulting to zero.
 */
package com.example.hutaoappv1.data.model

import com.google.gson.annotations.SerializedName

data class DpStat(
    @SerializedName("dp_idx")
    val dpIdx: Int = 0,

    val count: Int = 0
)

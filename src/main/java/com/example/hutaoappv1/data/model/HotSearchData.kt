/*
 * Payload holding hot-search strings read from the hot_searches key, empty by default.
 */
package com.example.hutaoappv1.data.model

import com.google.gson.annotations.SerializedName

data class HotSearchData(
    @SerializedName("hot_searches")
    val hotSearches: List<String> = emptyList()
)

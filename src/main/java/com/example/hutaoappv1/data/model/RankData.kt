package com.example.hutaoappv1.data.model

import com.google.gson.annotations.SerializedName

// ── 榜单 ────────────────────────────────────────────────

data class RankData(
    @SerializedName("rank_type") val rankType: String = "",
    @SerializedName("rank_type_name") val rankTypeName: String = "",
    val total: Int = 0,
    val page: Int = 1,
    @SerializedName("page_size") val pageSize: Int = 20,
    @SerializedName("total_pages") val totalPages: Int = 0,
    val list: List<RankItem> = emptyList(),
)

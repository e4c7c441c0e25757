/*
 * Holds one article ranking entry as Gson maps it from snake_case JSON keys; every parameter has a
 * default, so Kotlin also gives the class a no-argument constructor.
 */
package com.example.hutaoappv1.data.model

import com.google.gson.annotations.SerializedName

/**
 * The nullable rating, vote and read fields stay null when absent, so callers can tell a missing
 * value from zero.
 */
data class RankItem(
    @SerializedName("article_id") val articleId: Long = 0L,
    @SerializedName("book_id") val bookId: Long = 0L,
    @SerializedName("rank_position") val rankPosition: Int = 0,
    @SerializedName("rank_score") val rankScore: Float = 0f,
    @SerializedName("article_title") val articleTitle: String = "",
    @SerializedName("article_cover") val articleCover: String = "",
    @SerializedName("article_intro") val articleIntro: String = "",
    @SerializedName("rating_score") val ratingScore: Float? = null,
    @SerializedName("rating_count") val ratingCount: Int? = null,
    @SerializedName("period_votes") val periodVotes: Int? = null,
    @SerializedName("update_time") val updateTime: String = "",
    @SerializedName("has_read") val hasRead: Int? = null
)

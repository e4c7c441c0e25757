package com.example.hutaoappv1.data.model

import com.google.gson.annotations.SerializedName

/**
 * 文章评分信息
 */
data class ArticleRating(
    val score: Float = 0f,
    @SerializedName("score_num")
    val scoreNum: Int = 0,
    val intro: String = ""
)

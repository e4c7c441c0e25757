package com.example.hutaoappv1.data.model

import com.google.gson.annotations.SerializedName

/**
 * 文章详情数据
 */
data class ArticleData(
    @SerializedName("article_id")
    val articleId: Long = 0L,
    @SerializedName("article_title")
    val articleTitle: String = "",
    @SerializedName("article_abstract")
    val articleAbstract: String = "",
    @SerializedName("article_content")
    val articleContent: String = "",
    @SerializedName("author_name")
    val authorName: String = "",
    @SerializedName("author_avatar")
    val authorAvatar: String = "",
    @SerializedName("is_in_bookshelf")
    val isInBookshelf: Int = 0,
    @SerializedName("read_progress")
    val readProgress: Int = 0,
    @SerializedName("user_score")
    val userScore: Float? = null,
    @SerializedName("article_rating")
    val articleRating: ArticleRating? = null,
    @SerializedName("dp_stats")
    val dpStats: List<DpStat>? = null,
    @SerializedName("book_cover")
    val bookCover: String? = null
)

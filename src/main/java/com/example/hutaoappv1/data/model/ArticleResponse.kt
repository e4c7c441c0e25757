package com.example.hutaoappv1.data.model

/**
 * 文章详情 API 响应
 */
data class ArticleResponse(
    val code: Int,
    val message: String,
    val data: ArticleData?
)

package com.example.hutaoappv1.data.model

/**
 * 书籍排行响应模型
 * 用于封装书籍排行接口的返回数据
 */
data class BookRankResponse(
    val code: Int,
    val message: String,
    val data: BookRankData?
)

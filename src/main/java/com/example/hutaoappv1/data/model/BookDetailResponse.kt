package com.example.hutaoappv1.data.model

/**
 * 书籍详情响应模型
 * 用于封装书籍详情接口的返回数据
 */

data class BookDetailResponse(
    val code: Int,
    val message: String,
    val data: BookDetail?
)

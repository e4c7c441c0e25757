package com.example.hutaoappv1.ui.screens

/**
 * 圈子书籍列表项数据类
 */
data class GroupBookItem(
    val articleId: Int,
    val bookId: Int,
    val bookTitle: String,
    val bookAbstract: String,
    val bookCover: String,
    val authorName: String,
    val articleTitle:String,
    val lastArticleId: Int,
    val lastArticleTitle: String,
    val sort: Int,
    val addTime: String
) {
    /** 由书籍 id 与文章 id 组成的唯一 key */
    val uniqueKey: String
        get() = "${bookId}_${articleId}"
}

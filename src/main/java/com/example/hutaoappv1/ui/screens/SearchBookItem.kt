package com.example.hutaoappv1.ui.screens

/**
 * 搜索结果项
 * @param bookId /书籍ID
 * @param articleId /章节ID
 * @param bookTitle /书籍标题
 * @param bookCover /封面地址
 * @param authorName /作者名
 * @param articleTitle /章节标题
 * @param addTime /添加时间
 */
data class SearchBookItem(
    val bookId: Int,
    val articleId: Int,
    val bookTitle: String,
    val bookCover: String,
    val authorName: String,
    val articleTitle: String,
    val addTime: String
) {
    // 由书籍ID和章节ID组成的唯一标识
    val uniqueKey: String
        get() = "${bookId}_${articleId}"
}

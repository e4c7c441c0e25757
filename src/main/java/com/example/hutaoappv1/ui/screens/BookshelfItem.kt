package com.example.hutaoappv1.ui.screens

/**
 * 书架中的书籍项（用于显示）
 */
data class BookshelfItem(
    val bookId: Int,            // 本子ID
    val articleId: Int,         // 章节ID
    val bookTitle: String,      // 本子标题
    val bookAbstract: String,   // 本子摘要
    val bookCover: String,      // 本子封面
    val authorName: String,     // 作者名称
    val articleTitle: String,   // 章节标题
    val readProgress: Int,      // 阅读进度
    val addTime: String         // 添加时间
) {
    /**
     * Combines book and chapter IDs, e.g. book 12, chapter 3 gives "12_3", so one book's different
     * chapters get distinct keys.
     */
    val uniqueKey: String get() = "${bookId}_${articleId}"
}

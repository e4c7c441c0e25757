package com.example.hutaoappv1.data.model

/**
 * 解析结果的统一输出。
 */
data class ParseResult(
    val type: ParseResultType,
    val bookId: Long? = null,
    val articleId: Long? = null,
    val platform: Int? = null,
    val bookTitle: String? = null,
    val remainingSeconds: Int? = null,  // COLLECTING 时有效
    val bookInfo: BookDetail? = null,   // BOOK_DETAIL 时有效
    val chapters: List<ChapterInfo>? = null,
    val searchTitle: String? = null,    // SEARCH_TITLE 时的搜索关键词
    val errorMessage: String? = null,
    val zhihuSearchResults: List<ZhihuSearchItem>? = null  // ZHIHU_SEARCH 时使用
)

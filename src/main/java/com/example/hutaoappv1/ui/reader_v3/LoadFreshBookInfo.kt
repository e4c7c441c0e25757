/*
 * Fetches book info for an article id by delegating to fetchBookInfoFromNetwork.
 */
package com.example.hutaoappv1.ui.reader_v3

/** 从网络获取书籍信息（loadFreshBookInfo） */
internal suspend fun ReaderViewModel.loadFreshBookInfo(articleId: Int): ArticleCache.BookInfo? {
    return fetchBookInfoFromNetwork(articleId)
}

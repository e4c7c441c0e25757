/*
 * Reads cached book info only when currentBookId is positive, and otherwise returns null.
 */
package com.example.hutaoappv1.ui.reader_v3

/** 从缓存获取当前书籍信息（loadCachedBookInfo） */
internal fun ReaderViewModel.loadCachedBookInfo(): ArticleCache.BookInfo? {
    return if (currentBookId > 0 ) ArticleCache.getCachedBookInfo(currentBookId) else null
}

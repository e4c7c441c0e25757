/*
 * Reads book info only from ArticleCache, and skips the lookup when currentBookId is zero or
 * negative.
 */
package com.example.hutaoappv1.ui.reader_v2

/** 只从缓存取书籍信息（无书籍 ID 或无缓存时返回 null）。 */
    private fun ReaderViewModel.cachedBookInfo(): ArticleCache.BookInfo? {
        return if (currentBookId > 0) {
            ArticleCache.getCachedBookInfo(currentBookId)
        } else null
    }

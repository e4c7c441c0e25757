/*
 * Gets book info from fetchBookInfoFromNetwork without consulting ArticleCache first.
 */
package com.example.hutaoappv1.ui.reader_v2

private suspend fun ReaderViewModel.freshBookInfo(articleId: Int): ArticleCache.BookInfo? {
        return fetchBookInfoFromNetwork(articleId)
    }

package com.example.hutaoappv1.ui.reader

/** Calls the network layer for a fresh book-info fetch. */
internal suspend fun freshBookInfo(vm: ReaderViewModel, articleId: Int): ArticleCache.BookInfo? {
    // Returns null when the network layer yields no book info.
    return vm.fetchBookInfoFromNetwork(articleId)
}

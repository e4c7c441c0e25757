package com.example.hutaoappv1.ui.reader

/** Reads book info from the local cache. */
internal fun cachedBookInfo(vm: ReaderViewModel): ArticleCache.BookInfo? =
    if (vm.currentBookId > 0) ArticleCache.getCachedBookInfo(vm.currentBookId) else null

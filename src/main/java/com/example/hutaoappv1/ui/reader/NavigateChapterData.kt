package com.example.hutaoappv1.ui.reader

import com.example.hutaoappv1.data.model.ArticleData

/** Fetches article data for a chapter navigation (prev / next). */
internal suspend fun navigateChapterData(vm: ReaderViewModel, bookId: Int, articleId: Int): ArticleData? {
    // Same fetch as the initial load, kept separate for chapter navigation.
    return vm.fetchArticle(bookId, articleId)
}

/*
 * Delegates to fetchArticle and returns the ArticleData, or null, for a book and article.
 */
package com.example.hutaoappv1.ui.reader

import com.example.hutaoappv1.data.model.ArticleData

suspend fun loadArticleData(vm: ReaderViewModel, bookId: Int, articleId: Int): ArticleData? {
    return vm.fetchArticle(bookId, articleId)
}

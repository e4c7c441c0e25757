/*
 * Fetches one chapter's content through loadArticleData, which calls fetchArticle, and passes a
 * null result through unchanged.
 */
package com.example.hutaoappv1.ui.reader_v2

import com.example.hutaoappv1.data.model.ArticleData

    /**
     * 根据 articleId 拉取章节内容。
     */
    private suspend fun ReaderViewModel.fetchArticleForChapter(
        bookId: Int,
        articleId: Int
    ): ArticleData? {
        val result = loadArticleData(bookId, articleId)
        return result
    }

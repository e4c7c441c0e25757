/*
 * Loads one chapter's article by delegating to fetchArticle, and returns null when that returns
 * null.
 */
package com.example.hutaoappv1.ui.reader_v3

import com.example.hutaoappv1.data.model.ArticleData

/** 加载章节文章数据（loadArticleData） */
internal suspend fun ReaderViewModel.loadArticleData(
    bookId: Int,
    articleId: Int
): ArticleData? {
    return fetchArticle(bookId, articleId)
}

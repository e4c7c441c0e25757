/*
 * Fetches the target chapter's article through fetchArticle, which is the same call that
 * loadArticleData makes.
 */
package com.example.hutaoappv1.ui.reader_v3

import com.example.hutaoappv1.data.model.ArticleData

/**
 * 导航到指定章节：获取章节文章数据。
 */
internal suspend fun ReaderViewModel.navigateChapterData(
    bookId: Int,
    articleId: Int
): ArticleData? {
    return fetchArticle(bookId, articleId)
}

package com.example.hutaoappv1.ui.reader_v2

import com.example.hutaoappv1.data.model.ArticleData

/** 拉取文章内容。 */
    internal suspend fun ReaderViewModel.loadArticleData(bookId: Int, articleId: Int): ArticleData? =
        fetchArticle(bookId, articleId)

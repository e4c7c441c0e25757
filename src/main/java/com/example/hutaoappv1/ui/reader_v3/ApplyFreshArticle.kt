/*
 * Stores a freshly loaded article and its user score in the view model.
 */
package com.example.hutaoappv1.ui.reader_v3

import com.example.hutaoappv1.data.model.ArticleData

/**
 * 应用新文章数据到状态
 */
internal fun ReaderViewModel.applyFreshArticle(freshResult: ArticleData) {
    articleData = freshResult
    userScore = freshResult.userScore
    // A duplicate dpIdx keeps its last count, and a null dpStats gives an empty map.
    dpStatsMap = freshResult.dpStats?.associate { it.dpIdx to it.count } ?: emptyMap()
}

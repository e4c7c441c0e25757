/*
 * Stores a freshly fetched article, its user score and its per-dpIdx counts on the view model.
 */
package com.example.hutaoappv1.ui.reader_v2

import com.example.hutaoappv1.data.model.ArticleData

internal fun ReaderViewModel.applyFreshArticle(freshResult: ArticleData) {
        articleData = freshResult
        userScore = freshResult.userScore
        // Null dpStats gives an empty map, and a repeated dpIdx keeps its last count.
        dpStatsMap = freshResult.dpStats?.associate { it.dpIdx to it.count } ?: emptyMap()
    }

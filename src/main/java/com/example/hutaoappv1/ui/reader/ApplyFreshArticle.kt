package com.example.hutaoappv1.ui.reader

import com.example.hutaoappv1.data.model.ArticleData

/** Applies a freshly fetched ArticleData to the ViewModel's mutable state. */
internal fun applyFreshArticle(vm: ReaderViewModel, freshResult: ArticleData) {
    vm.articleData = freshResult
    vm.userScore = freshResult.userScore
    // A null dpStats clears the map rather than keeping the previous article's counts; duplicate
    // dpIdx keys keep the last count.
    freshResult.dpStats?.let { stats ->
        vm.dpStatsMap = stats.associate { it.dpIdx to it.count }
    } ?: run { vm.dpStatsMap = emptyMap() }
}

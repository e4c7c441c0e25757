/*
 * Reads the selected category from the state when called, then asks the view model to load the
 * first page for that category and the option's key.
 */
package com.example.hutaoappv1.ui.v2.home

import androidx.compose.runtime.MutableState

suspend fun loadFirstRankPage(
    viewModel: RankingV2ViewModel,
    option: RankingV2ViewModel.RankTypeOption,
    categoryState: MutableState<RankingV2ViewModel.RankCategory>
) {
    val category = categoryState.value
    viewModel.loadFirstPageIfNeeded(category, option.key)
}

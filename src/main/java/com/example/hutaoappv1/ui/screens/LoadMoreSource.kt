/*
 * Asks the view model to load more results for whichever source it currently has selected.
 */
package com.example.hutaoappv1.ui.screens

/**
 * 加载更多
 */
fun loadMoreSource(parseViewModel: ParseViewModel) {
    parseViewModel.loadMoreForSource(parseViewModel.selectedSource)
}

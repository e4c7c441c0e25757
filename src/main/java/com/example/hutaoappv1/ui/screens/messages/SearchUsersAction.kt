/*
 * Runs a user search with the current keyword and replaces the shared result rows with the mapped
 * results.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal class SearchUsersAction(
    private val repository: ImRepository,
    private val searchingState: MutableState<Boolean>,
    private val hintTextState: MutableState<String>,
    private val keywordState: MutableState<String>,
    private val resultRowsState: MutableState<List<SearchUserRowItem>>
) {
    suspend operator fun invoke() {
        searchingState.value = true
        // Clears the previous hint first so it isn't shown during the search.
        hintTextState.value = ""
        resultRowsState.value = repository
            .searchUsers(keywordState.value)
            .map { user -> user.toSearchUserRowItem() }
        // An empty result sets a no-results hint and any hits clear it.
        hintTextState.value = if (resultRowsState.value.isEmpty()) "没有搜索到相关用户" else ""
        searchingState.value = false
    }
}

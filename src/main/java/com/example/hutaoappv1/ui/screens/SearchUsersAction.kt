/*
 * Runs a user search through the repository, raising a searching flag and clearing the hint first.
 * It converts the results to row items, stores them, and sets a no-results hint only when nothing
 * matched.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal class SearchUsersAction(
    private val repository: ImRepository,
    private val searching: MutableState<Boolean>,
    private val hintText: MutableState<String>,
    private val keyword: MutableState<String>,
    private val resultRows: MutableState<List<SearchUserRowItem>>,
) {
    suspend fun run() {
        setSearching(searching, true)
        setHintText(hintText, "")
        val rows = repository.searchUsers(getKeyword(keyword)).map { item -> item.toSearchUserRowItem() }
        setResultRows(resultRows, rows)
        setHintText(
            hintText,
            if (getResultRows(resultRows).isEmpty()) {
                "没有搜索到相关用户"
            } else {
                ""
            }
        )
        setSearching(searching, false)
    }
}

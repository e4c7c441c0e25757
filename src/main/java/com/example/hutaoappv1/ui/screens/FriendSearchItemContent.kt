/*
 * Renders one user search result row and, only for strangers, gives it a click that sends a friend
 * request through the repository. On success the shared result list is rebuilt with that user's
 * relation set to pending_sent and a sent hint is shown. On failure the hint shows the error
 * message.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class FriendSearchItemContent(
    private val items: List<SearchUserRowItem>,
    private val coroutineScope: CoroutineScope,
    private val repository: ImRepository,
    private val applyMsg: androidx.compose.runtime.MutableState<String>,
    private val resultRows: androidx.compose.runtime.MutableState<List<SearchUserRowItem>>,
    private val hintText: androidx.compose.runtime.MutableState<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Only strangers can be sent a friend request
        val onClick: (() -> Unit)? = if (item.relation == "stranger") {
            // Remembered across recompositions and rebuilt only when one of these keys changes.
            remember<() -> Unit>(coroutineScope, repository, item, applyMsg) {
                {
                    coroutineScope.launch {
                        val result = repository.applyFriend(item.uid, getApplyMsg(applyMsg))
                        if (result.isSuccess) {
                            // Rebuilds the whole list and matches by uid, so only the requested
                            // user changes; with uids 1, 2, 3 and a request to 2, rows 1 and 3
                            // stay as they were.
                            setResultRows(
                                resultRows,
                                getResultRows(resultRows).map { row ->
                                    if (row.uid == item.uid) {
                                        row.copy(relation = "pending_sent")
                                    } else {
                                        row
                                    }
                                }
                            )
                            setHintText(hintText, "好友申请已发送")
                        } else {
                            // Falls back to a generic failure text when the exception has no
                            // message.
                            setHintText(hintText, result.exceptionOrNull()?.message ?: "发送失败")
                        }
                    }
                }
            }
        } else {
            // Any relation other than stranger gets no click action.
            null
        }
        SearchUserRow(item = item, onClick = onClick)
    }
}

/*
 * Renders one user-search result row in a lazy list, opening the user's profile on tap and, only
 * for rows whose relation is stranger, offering an apply action that sends a friend request. The
 * request runs on the supplied coroutine scope; on success every matching row in the shared result
 * list is marked pending_sent and a hint is shown, and on failure the error message, or a
 * fallback, becomes the hint.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FriendItemContent(
    private val items: List<SearchUserRowItem>,
    private val onOpenUserProfile: (String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val repository: ImRepository,
    private val applyMsgState: MutableState<String>,
    private val resultRowsState: MutableState<List<SearchUserRowItem>>,
    private val hintTextState: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes items directly, so an index outside the list's range throws.
        val item = items[index]
        SearchUserRow(
            item,
            { onOpenUserProfile(item.uid) },
            // Only strangers get an "apply" action
            if (item.relation == "stranger") {
                {
                    // The apply message is read when the action runs, not when the row was
                    // composed.
                    coroutineScope.launch {
                        repository.applyFriend(
                            item.uid,
                            applyMsgState.value
                        ).fold(
                            onSuccess = {
                                resultRowsState.value = resultRowsState.value.map {
                                    // Rows are matched by uid, so every row with that uid is
                                    // switched to pending_sent.
                                    if (it.uid == item.uid) {
                                        it.copy(relation = "pending_sent")
                                    } else {
                                        it
                                    }
                                }
                                hintTextState.value = "好友申请已发送"
                            },
                            onFailure = {
                                hintTextState.value = it.message ?: "发送失败"
                            }
                        )
                    }
                }
            } else {
                // A null action leaves the row with no apply button.
                null
            }
        )
    }
}

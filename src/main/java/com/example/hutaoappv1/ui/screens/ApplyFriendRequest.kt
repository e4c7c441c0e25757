/*
 * Sends a friend request with the current message to the profile's user, sets applying while the
 * call runs, and shows a toast for success or the error.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun applyFriendRequest(
    repository: ImRepository,
    page: BbsUserProfilePage,
    context: Context,
    applying: MutableState<Boolean>,
    applyMessage: MutableState<String>,
    refreshKey: MutableIntState
) {
    applying.value = true
    val result = repository.applyFriend(
        page.user.uid,
        applyMessage.value
    )
    result.onSuccess {
        Toast.makeText(context, "好友申请已发送", Toast.LENGTH_SHORT).show()
        // Each success raises the key, say from 0 to 1, so state keyed on it sees a new value.
        refreshKey.intValue += 1
    }.onFailure { error ->
        Toast.makeText(context, error.message ?: "发送失败", Toast.LENGTH_SHORT).show()
    }
    applying.value = false
}

package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Marks the post deleted locally only when the server call reports success; on failure the list
 * and the pending delete target stay unchanged.
 */
internal suspend fun deleteMinePostAndRefresh(
    context: Context,
    target: MinePostItem,
    posts: MutableState<List<MinePostItem>>,
    deleteTarget: MutableState<MinePostItem?>
) {
    val deleted = deleteMinePost(
        context = context,
        postId = target.postId
    )

    if (deleted) {
        // The post stays in the list and is only marked as deleted by the user.
        posts.value = posts.value.map { item ->
            if (item.postId == target.postId) {
                item.copy(
                    status = 2,
                    statusReason = "用户删除"
                )
            } else {
                item
            }
        }

        // Cleared only on success, so a failed delete keeps the target set.
        deleteTarget.value = null
    }
}

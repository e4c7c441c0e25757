/*
 * Deletes a post with a busy flag set around the call; on success it broadcasts the deletion,
 * hides the confirm dialog and goes back.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal class DeletePostFlow(
    private val context: Context,
    private val post: PostDetailData,
    private val onBack: () -> Unit,
    private val deletingPost: MutableState<Boolean>,
    private val showDeletePostConfirm: MutableState<Boolean>,
) {
    suspend fun execute() {
        deletingPost.value = true
        val success = deletePost(context, post.postId)
        // Cleared on failure too, leaving the dialog open.
        deletingPost.value = false
        if (success) {
            BookCirclePostSyncStore.emit(postId = post.postId, isDeleted = true)
            showDeletePostConfirm.value = false
            onBack()
        }
    }
}

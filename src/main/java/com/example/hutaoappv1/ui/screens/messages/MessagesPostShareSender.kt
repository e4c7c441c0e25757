/*
 * Sends a share draft to one IM session through the repository and reports the outcome with a
 * short toast. The shared sending flag is true only while the suspend call runs.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal class MessagesPostShareSender(
    private val repository: ImRepository,
    private val target: MessagesPostShareTargetUi,
    private val draft: MessagesPostShareDraft,
    private val context: Context,
    private val onShared: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val sending: MutableState<Boolean>
) {
    suspend fun send() {
        sending.value = true
        val result = repository.sendSharePostMessage(
            sessionId = target.sessionId,
            postId = draft.postId,
            title = draft.title,
            coverFileId = draft.coverFileId,
            coverUrl = draft.coverUrl,
            contentText = draft.contentText,
            authorUid = draft.authorUid,
            authorNickname = draft.authorNickname
        )
        // Reset before either branch, so the flag ends up false whichever way the result goes.
        sending.value = false
        if (result.isSuccess) {
            val message = "已发送到 ${target.title}"
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            // The same confirmation text shown in the toast goes to onShared, and then the caller
            // is asked to dismiss.
            onShared(message)
            onDismiss()
        } else {
            Toast.makeText(
                context,
                result.exceptionOrNull()?.message ?: "分享失败",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}

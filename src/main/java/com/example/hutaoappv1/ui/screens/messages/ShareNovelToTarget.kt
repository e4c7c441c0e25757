/*
 * Sends a novel share message to a chat session in two ways. shareNovelToTarget drives the UI. It
 * sets the sending flag, passes the draft's fields to the repository and clears the flag. On
 * success it shows a toast, reports the message and dismisses. On failure it shows the error
 * message in a toast. sendNovelShare makes the same call but throws the failure instead.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

private suspend fun shareNovelToTarget(
    repository: ImRepository,
    target: MessagesNovelShareTargetUi,
    draft: MessagesNovelShareDraft,
    context: Context,
    onShared: (String) -> Unit,
    onDismiss: () -> Unit,
    sending: MutableState<Boolean>,
) {
    setSending(sending, true)
    val result = repository.sendShareNovelMessage(
        sessionId = target.sessionId,
        bookId = draft.bookId,
        bookName = draft.bookName,
        coverUrl = draft.coverUrl,
        author = draft.author,
        articleId = draft.articleId,
        articleTitle = draft.articleTitle,
    )
    // Cleared before the result is checked, so success and failure both leave sending false.
    setSending(sending, false)

    result.onSuccess {
        val msg = "已发送到 ${target.title}"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        // onShared gets the same text as the toast, and onDismiss runs after it.
        onShared(msg)
        onDismiss()
    }.onFailure { apiError ->
        Toast.makeText(context, apiError.message ?: "分享失败", Toast.LENGTH_SHORT).show()
    }
}

/** The flow's send form: the same share_novel message, failing with the server's message. */
internal suspend fun ImRepository.sendNovelShare(sessionId: String, draft: MessagesNovelShareDraft) {
    sendShareNovelMessage(
        sessionId = sessionId,
        bookId = draft.bookId,
        bookName = draft.bookName,
        coverUrl = draft.coverUrl,
        author = draft.author,
        articleId = draft.articleId,
        articleTitle = draft.articleTitle,
    ).getOrThrow()
}

/*
 * Sends a reply to a problem-feedback thread. It first uploads any selected attachments, then
 * posts the trimmed text with the uploaded file ids, and on success clears the draft and reloads
 * the detail. Guests skip the upload. isReplying is reset both when the upload fails and as soon
 * as the post returns, whatever its result. After a successful reply it bumps the shared refresh
 * store and, for logged-in users, refreshes the unread count.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.data.model.UserSession
import kotlinx.coroutines.CoroutineScope

internal class SubmitProblemFeedbackReply(
    private val isGuestMode: Boolean,
    private val context: Context,
    private val currentDetail: ProblemFeedbackDetail,
    private val trimmed: String,
    private val replyMediaItems: MutableState<List<ProblemFeedbackSelectedMedia>>,
    private val isReplying: MutableState<Boolean>,
    private val replyContent: MutableState<String>,
    private val feedbackId: String,
    private val isLoading: MutableState<Boolean>,
    private val isRefreshingDetail: MutableState<Boolean>,
    private val detail: MutableState<ProblemFeedbackDetail?>,
    private val messages: MutableState<List<com.example.hutaoappv1.ui.screens.ProblemFeedbackMessage>>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // A null result means the attachment upload failed
        val uploaded: List<ProblemFeedbackUploadedMedia>? = if (isGuestMode || replyMediaItems.value.isEmpty()) {
            emptyList()
        } else {
            uploadProblemFeedbackMedia(context, replyMediaItems.value)
        }
        // Only a failed upload stops here; guests and empty selections got an empty list above, so
        // they never take this branch.
        if (!isGuestMode && replyMediaItems.value.isNotEmpty() && uploaded == null) {
            isReplying.value = false
            Toast.makeText(context, "附件上传失败，请重试", Toast.LENGTH_SHORT)
                .show()
            return
        }
        val replied = replyProblemFeedback(
            context = context,
            feedbackId = currentDetail.feedbackId,
            content = trimmed,
            attachmentIds = (uploaded ?: emptyList()).map { media -> media.fileId }
        )
        isReplying.value = false
        // A failed post keeps the typed text and attachments, so the user can retry.
        if (!replied) return
        replyContent.value = ""
        replyMediaItems.value = emptyList()
        // The reload uses the feedbackId given at construction, while the reply was sent to
        // currentDetail.feedbackId.
        reloadDetail(
            context,
            feedbackId,
            isLoading,
            isRefreshingDetail,
            detail,
            messages,
            false,
            false
        )
        ProblemFeedbackRefreshStore.bump()
        if (UserSession.isLoggedIn) {
            ProblemFeedbackUnreadStore.refresh(context)
        }
    }
}

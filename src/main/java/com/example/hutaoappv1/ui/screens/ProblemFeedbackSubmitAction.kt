/*
 * Submits a problem feedback. Non-guest users with selected attachments upload them first, and a
 * failed upload stops the submit with a retry toast. Otherwise the form is sent with the uploaded
 * file ids and the page context it came from. isSubmitting is reset after a failed upload or once
 * the submit call returns. On success, the refresh store is bumped, unread counts are refreshed
 * for logged-in users, and onSubmitted gets the saved post id.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.data.model.UserSession

internal suspend fun runProblemFeedbackSubmit(
    isGuestMode: Boolean,
    context: Context,
    feedbackType: ProblemFeedbackType,
    trimmedTitle: String,
    trimmedContent: String,
    trimmedContact: String,
    initialFeedbackModule: String,
    initialSourcePage: String,
    initialBookId: Int,
    initialArticleId: Int,
    initialBookTitle: String,
    initialArticleTitle: String,
    initialReaderProgress: String,
    initialPostId: Long,
    initialPostTitle: String,
    initialChatId: String,
    initialChatTitle: String,
    onSubmitted: (String) -> Unit,
    selectedMediaItems: MutableState<List<ProblemFeedbackSelectedMedia>>,
    isSubmitting: MutableState<Boolean>,
) {
    // Guests never upload attachments; a null result means the upload failed
    val uploadedItems: List<ProblemFeedbackUploadedMedia>? = if (isGuestMode || selectedMediaItems.value.isEmpty()) {
        emptyList()
    } else {
        uploadProblemFeedbackMedia(
            context,
            selectedMediaItems.value,
        )
    }
    // These are the same conditions as above, so a guest or attachment-free submission is never
    // taken for a failed upload.
    if (!isGuestMode && selectedMediaItems.value.isNotEmpty() && uploadedItems == null) {
        isSubmitting.value = false
        Toast.makeText(context, "附件上传失败，请重试", Toast.LENGTH_SHORT).show()
        return
    }
    val fileIds = (uploadedItems ?: emptyList()).map { it.fileId }
    val savedPostId = submitProblemFeedback(
        context,
        feedbackType.value,
        trimmedTitle,
        trimmedContent,
        trimmedContact,
        fileIds,
        initialFeedbackModule,
        initialSourcePage,
        initialBookId,
        initialArticleId,
        initialBookTitle,
        initialArticleTitle,
        initialReaderProgress,
        initialPostId,
        initialPostTitle,
        initialChatId,
        initialChatTitle,
    )
    // This is reset before the success check, so a null post id also re-enables submitting, with
    // no toast here.
    isSubmitting.value = false
    if (savedPostId != null) {
        ProblemFeedbackRefreshStore.bump()
        if (UserSession.isLoggedIn) {
            ProblemFeedbackUnreadStore.refresh(context)
        }
        Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show()
        onSubmitted(savedPostId)
    }
}

/*
 * Renders one sub-reply row as a ReplyCard and turns its callbacks into writes on shared state
 * holders: the reply target, the delete target, the report draft and the replies list. Book links
 * open the reader when a chapter is given, and the book detail otherwise. Whether the reply is the
 * user's own, and whether it can be reported, comes from comparing the author uid with the session
 * uid.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.hutaoappv1.data.model.UserSession
import kotlinx.coroutines.launch

@Composable fun LazyItemScope.SubReplyItemContent(
    items: List<ReplyItem>,
    index: Int,
    mediaPreviewController: BbsMediaPreviewController,
    onNavigateToReader: (String, String, String?) -> Unit,
    onNavigateToBookDetail: (String) -> Unit,
    onNavigateToPostDetail: (BookCirclePost) -> Unit,
    onOpenUserProfile: (Long) -> Unit,
    replies: androidx.compose.runtime.MutableState<List<ReplyItem>>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    onNavigateToLogin: () -> Unit,
    replyingTo: androidx.compose.runtime.MutableState<ReplyItem?>,
    deleteReplyTarget: androidx.compose.runtime.MutableState<ReplyItem?>,
    reportDraft: androidx.compose.runtime.MutableState<ReportDraft?>
) {
    // The index must fall within items, or this lookup throws.
    val item = items[index]
    ReplyCard(
        item = item,
        mediaPreviewController = mediaPreviewController,
        onOpenBookLink = { bookId, chapterId, title ->
            if (chapterId != null) {
                onNavigateToReader(bookId, chapterId, title)
            } else {
                onNavigateToBookDetail(bookId)
            }
        },
        onNavigateToPostDetail = onNavigateToPostDetail,
        onOpenUserProfile = onOpenUserProfile,
        onLoadReplies = {
            scope.launch {
                // If replaceReply returns null, the coroutine exits without changing replies.
                // Otherwise the list takes the copy with replyCount set to 10.
                replies.value = replies.value.replaceReply(item.copy(replyCount = 10)) ?: return@launch
            }
        },
        onReplyClick =  {
            if (UserSession.isLoggedIn) {
                replyingTo.value = item
            } else {
                onNavigateToLogin()
            }
        },
        onLoadMoreSubReplies = {},
        isLoadingMore = false,
        isOwnReply = item.author.uid == UserSession.userInfo.uid,
        canReport = item.author.uid != UserSession.userInfo.uid,
        nestedLoadMoreEnabled = false,
        onDeleteReply = { deleteReplyTarget.value = item },
        onReportReply = { reportDraft.value = ReportDraft.fromReply(item) },
        onClearReplyPreview = {}
    )
}

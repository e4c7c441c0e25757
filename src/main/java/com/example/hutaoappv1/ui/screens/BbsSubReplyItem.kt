package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.hutaoappv1.data.model.UserSession
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one sub-reply row of a lazy list, wiring the card's callbacks to shared screen state so
 * every row edits the same replies, reply target, delete target and report draft.
 */
class BbsSubReplyItem(
	private val items: List<ReplyItem>,
	private val mediaPreviewController: BbsMediaPreviewController,
	private val onNavigateToReader: (Long, Long, String) -> Unit,
	private val onNavigateToBookDetail: (Long) -> Unit,
	private val onNavigateToPostDetail: (Long) -> Unit,
	private val onOpenUserProfile: (Long) -> Unit,
	private val replies: MutableState<List<ReplyItem>>,
	private val scope: CoroutineScope,
	private val context: Context,
	private val onNavigateToLogin: () -> Unit,
	private val replyingTo: MutableState<ReplyItem?>,
	private val deleteReplyTarget: MutableState<ReplyItem?>,
	private val reportDraft: MutableState<ReplyItem?>
) {
	/**
	 * itemScope is not used; the row renders the same outside any item scope.
	 */
	@Composable
	operator fun invoke(itemScope: LazyItemScope, index: Int) {
			// index must be within items; an out-of-range index throws here.
			val reply = items[index]
			ReplyCard(
					reply = reply,
					mediaPreviewController = mediaPreviewController,
					onBookClick = remember(onNavigateToReader, onNavigateToBookDetail) {
							OpenSubReplyReaderAction(onNavigateToReader, onNavigateToBookDetail)
					},
					onPostClick = onNavigateToPostDetail,
					onUserClick = onOpenUserProfile,
					onLikeClick = remember(reply, replies, scope, context) {
							LikeSubReplyAction(reply, scope, replies, context)
					},
					onReplyClick = remember(onNavigateToLogin, replyingTo, reply) {
							ReplyToSubReplyAction(onNavigateToLogin, reply, replyingTo)
					},
					onCardClick = remember { EmptySubReplyAction() },
					highlighted = false,
					canDelete = reply.author.uid == UserSession.userInfo.uid,
					canReport = reply.author.uid != UserSession.userInfo.uid,
					compact = false,
					onDeleteClick = remember(deleteReplyTarget, reply) { DeleteSubReplyAction(reply, deleteReplyTarget) },
					onReportClick = remember(reportDraft, reply) { ReportSubReplyAction(reply, reportDraft) },
					onReportAreaClick = remember { EmptySubReplyReportAction() }
			)
	}
}

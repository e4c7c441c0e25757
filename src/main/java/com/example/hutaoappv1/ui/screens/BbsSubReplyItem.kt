/*
 * Renders one sub-reply row of a lazy list as a ReplyCard. It adapts the card's string ids to the
 * Long-based navigation callbacks and wires like, reply, delete and report to MutableState holders
 * owned by the caller. Each action is wrapped in remember keyed on its inputs, so the lambda
 * objects stay the same across recompositions of the same row.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.hutaoappv1.data.model.UserSession
import kotlinx.coroutines.CoroutineScope

internal class BbsSubReplyItem(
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
	private val reportDraft: MutableState<ReportDraft?>
) {
	@Composable
	operator fun invoke(itemScope: LazyItemScope, index: Int) {
			// The index must be within items; an out-of-range index throws.
			val reply = items[index]
			ReplyCard(
					reply = reply,
					mediaPreviewController = mediaPreviewController,
					onNavigateToReader = remember(onNavigateToReader, onNavigateToBookDetail) {
							// A chapter id that is not a number is passed on as 0L.
							val open = bbsSubReplyNavigation(onNavigateToReader, onNavigateToBookDetail);
							{ bookId: Long, chapterId: String, title: String -> open(bookId, chapterId.toLongOrNull() ?: 0L, title) }
					},
					onNavigateToPostDetail = { postId -> postId.toLongOrNull()?.let(onNavigateToPostDetail) },
					onOpenUserProfile = { uid -> uid.toLongOrNull()?.let(onOpenUserProfile) },
					onReplyLike = remember(reply, replies, scope, context) {
							SubReplyLikeToggle(reply, replies, scope, context)
					},
					onReplyComment = remember(onNavigateToLogin, replyingTo, reply) {
							StartReplyAction(onNavigateToLogin, reply, replyingTo)
					},
					onSubReply = null,
					canDelete = reply.author.uid == UserSession.userInfo.uid,
					showReportButton = reply.author.uid != UserSession.userInfo.uid,
					canTopReply = false,
					onReplyDelete = remember(deleteReplyTarget, reply) { SetDeleteTargetAction(reply, deleteReplyTarget) },
					onReplyReport = remember(reportDraft, reply) { ReportReplyAction(reply, reportDraft) },
					onReplyTop = {}
			)
	}
}

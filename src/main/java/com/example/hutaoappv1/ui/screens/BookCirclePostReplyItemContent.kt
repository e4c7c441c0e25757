/*
 * Renders one reply row in a book circle post detail list. For the reply at the given index it
 * builds seven callbacks, or reuses them from remembered slots, and passes them with the reply to
 * ReplyCard. Each callback is rebuilt only when a value it captures changes, so a recomposed row
 * keeps stable lambdas. This code only hands the MutableState fields on to the callbacks and to
 * isBookCirclePostDetailCanTopReply; it never writes them itself. The remember blocks read slots
 * by position, so their order must not change between compositions.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.hutaoappv1.data.model.UserSession
import kotlinx.coroutines.CoroutineScope

/**
 * Apart from items, each field either goes straight to ReplyCard or is captured by a remembered
 * callback. A newly captured field needs a matching changed check in that callback's invalidation
 * test, or the callback would keep a stale value.
 */
internal class BookCirclePostReplyItemContent(
    private val items: List<ReplyItem>,
    private val mediaPreviewController: BbsMediaPreviewController,
    private val onNavigateToReader: (bookId: Long, postId: String, env: String) -> Unit,
    private val onNavigateToBookDetail: (bookId: Long) -> Unit,
    private val onNavigateToPostDetail: (postId: String) -> Unit,
    private val onOpenUserProfile: (uid: Long) -> Unit,
    private val replies: MutableState<List<ReplyItem>>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onNavigateToLogin: () -> Unit,
    private val subReplySheetRequest: MutableState<SubReplySheetRequest?>,
    private val deleteReplyTarget: MutableState<ReplyItem?>,
    private val reportDraft: MutableState<ReportDraft?>,
    private val canTopReply: MutableState<Boolean>,
    private val refreshToken: MutableIntState
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("KotlinRedundantDiagnosticSuppress", "UNCHECKED_CAST")
    override fun invoke(
        `$this$items`: LazyItemScope,
        `index`: Int,
        composer: Composer,
        `$changed`: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        // Clear bits 0x6 mean the caller gave no hint about the scope, so the composer decides
        // between 0x4 (changed) and 0x2 (unchanged).
        if (`$changed` and 0x6 == 0) {
            `$dirty` = `$dirty` or if (composer.changed(`$this$items`)) 0x4 else 0x2
        }
        if (`$changed` and 0x30 == 0) {
            // The index gets the same treatment one field higher: 0x20 when changed, 0x10 when
            // unchanged.
            `$dirty` = `$dirty` or if (composer.changed(`index`)) 0x20 else 0x10
        }
        // Nothing changed for this item: reuse the previous composition.
        if ((`$dirty` and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                `$dirty`,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // Throws if index is outside items; the lazy list must be sized from this same list.
        val reply = items[`index`]
        // Opens the group that holds all seven remembered callbacks; endReplaceGroup closes it
        // after ReplyCard.
        composer.startReplaceGroup(-771888134)
        sourceInformation(
            composer,
            "C*1249@54221L384,1258@54806L1353,1276@56207L574,1286@56838L142,1293@57364L29,1294@57442L87,1295@57581L728,1246@54026L4318:BookCirclePostScreens.kt#y9got"
        )

        sourceInformationMarkerStart(composer, -1826012629, "CC(remember):BookCirclePostScreens.kt#9igjgp")
        // Uses `or` so that both changed() calls always run and consume their slots in a fixed
        // order.
        val readerInvalid = composer.changed(onNavigateToReader) or composer.changed(onNavigateToBookDetail)
        var readerCallback = composer.rememberedValue()
        if (readerInvalid || readerCallback === Composer.Empty) {
            readerCallback = BookCirclePostBlockRenderCallback(onNavigateToReader, onNavigateToBookDetail)
            composer.updateRememberedValue(readerCallback)
        }
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, -1825992940, "CC(remember):BookCirclePostScreens.kt#9igjgp")
        // changedInstance compares reply, scope and context by identity, so a new ReplyItem that
        // is equal in value still rebuilds the like action. replies is compared as the state
        // holder, not by its current list.
        val likeInvalid = composer.changedInstance(reply) or composer.changed(replies) or
            composer.changedInstance(scope) or composer.changedInstance(context)
        var onReplyLike = composer.rememberedValue()
        if (likeInvalid || onReplyLike === Composer.Empty) {
            onReplyLike = ToggleReplyLikeAction(reply, scope, replies, context)
            composer.updateRememberedValue(onReplyLike)
        }
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, -1825948887, "CC(remember):BookCirclePostScreens.kt#9igjgp")
        // The comment action is rebuilt when the login lambda, the sheet-request holder or the
        // reply instance changes.
        val commentInvalid = composer.changed(onNavigateToLogin) or
            composer.changed(subReplySheetRequest) or composer.changedInstance(reply)
        var onReplyComment = composer.rememberedValue()
        if (commentInvalid || onReplyComment === Composer.Empty) {
            onReplyComment = OpenSubReplySheetOrLogin(onNavigateToLogin, reply, subReplySheetRequest)
            composer.updateRememberedValue(onReplyComment)
        }
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, -1825929127, "CC(remember):BookCirclePostScreens.kt#9igjgp")
        // This test uses the comment action's keys minus the login lambda, so each of the two
        // actions has its own slot and invalidation test.
        val subReplyInvalid = composer.changed(subReplySheetRequest) or composer.changedInstance(reply)
        var onSubReply = composer.rememberedValue()
        if (subReplyInvalid || onSubReply === Composer.Empty) {
            onSubReply = OpenSubReplySheet(reply, subReplySheetRequest)
            composer.updateRememberedValue(onSubReply)
        }
        sourceInformationMarkerEnd(composer)

        // Read from UserSession on every composition, not remembered. isCurrentUser and
        // showReportButton are always opposite, so the report button appears only on other users'
        // replies.
        val isCurrentUser = reply.author.uid == UserSession.userInfo.uid
        val showReportButton = reply.author.uid != UserSession.userInfo.uid
        // Only replies with parentId 0L can be pinned, and only when
        // isBookCirclePostDetailCanTopReply allows it; a sub-reply never gets the top control.
        val canTopThread = isBookCirclePostDetailCanTopReply(canTopReply) && reply.parentId == 0L

        sourceInformationMarkerStart(composer, -1825912408, "CC(remember):BookCirclePostScreens.kt#9igjgp")
        // The delete action captures only the reply and the delete-target holder.
        val deleteInvalid = composer.changed(deleteReplyTarget) or composer.changedInstance(reply)
        var onReplyDelete = composer.rememberedValue()
        if (deleteInvalid || onReplyDelete === Composer.Empty) {
            onReplyDelete = ReplyDeleteTargetSelect(reply, deleteReplyTarget)
            composer.updateRememberedValue(onReplyDelete)
        }
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, -1825909854, "CC(remember):BookCirclePostScreens.kt#9igjgp")
        // The report action captures only the reply and the report-draft holder.
        val reportInvalid = composer.changed(reportDraft) or composer.changedInstance(reply)
        var onReply = composer.rememberedValue()
        if (reportInvalid || onReply === Composer.Empty) {
            onReply = ReportReplyAction(reply, reportDraft)
            composer.updateRememberedValue(onReply)
        }
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, -1825904765, "CC(remember):BookCirclePostScreens.kt#9igjgp")
        // This is the widest key set. A new scope, context or reply instance, or a different
        // canTopReply or refreshToken holder, rebuilds ToggleReplyTopAction.
        val topInvalid = composer.changedInstance(scope) or composer.changedInstance(context) or
            composer.changedInstance(reply) or composer.changed(canTopReply) or
            composer.changed(refreshToken)
        var onReplyTop = composer.rememberedValue()
        if (topInvalid || onReplyTop === Composer.Empty) {
            onReplyTop = ToggleReplyTopAction(
                scope = scope,
                context = context,
                reply = reply,
                canTopReply = canTopReply,
                refreshToken = refreshToken
            )
            composer.updateRememberedValue(onReplyTop)
        }
        sourceInformationMarkerEnd(composer)

        // Remembered slots are typed Any?, hence the unchecked casts. modifier is null, and the
        // write-DM button is always requested.
        ReplyCard(
            reply = reply,
            mediaPreviewController = mediaPreviewController,
            onNavigateToReader = readerCallback as (Long, String, String) -> Unit,
            onNavigateToPostDetail = onNavigateToPostDetail,
            onOpenUserProfile = onOpenUserProfile,
            modifier = null,
            onReplyLike = onReplyLike as () -> Unit,
            onReplyComment = onReplyComment as () -> Unit,
            onSubReply = onSubReply as () -> Unit,
            showWriteDmButton = true,
            isCurrentUser = isCurrentUser,
            showReportButton = showReportButton,
            canTopReply = canTopThread,
            onReplyDelete = onReplyDelete as () -> Unit,
            onReply = onReply as () -> Unit,
            onReplyTop = onReplyTop as () -> Unit,
            composer = composer,
            changed = 805306368,
            changed1 = 0,
            changed2 = 32
        )
        // Must balance startReplaceGroup on every path past the skip check.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

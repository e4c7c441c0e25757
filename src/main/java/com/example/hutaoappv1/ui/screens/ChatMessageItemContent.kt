/*
 * Renders one row of a lazy chat list. Each call takes the message at the given index and passes
 * it to ChatBubbleRow with its selection flag, per-message action objects and progress values. The
 * actions are built from the same MutableState and SnapshotStateList fields that the row reads. So
 * what the row shows follows whatever the screen's state holds when the item recomposes.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.hutaoappv1.im.repository.ImRepository

/**
 * The class holds only references to state owned elsewhere. Reading .value inside invoke
 * subscribes the item to those states, so a change to playingVoiceMsgId, for example, recomposes
 * the visible rows.
 */
internal class ChatMessageItemContent(
    private val items: List<ChatMessage>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val selectionMode: MutableState<Boolean>,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val showEmojiPanel: MutableState<Boolean>,
    private val context: Context,
    private val previewImageUrl: MutableState<String?>,
    private val operationHint: MutableState<String?>,
    private val videoDownloadingMsgId: MutableState<String?>,
    private val previewVideoUrl: MutableState<String?>,
    private val videoDownloadProgress: MutableState<Float>,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val playingVoiceMsgId: MutableState<String?>,
    private val voicePlayerRef: MutableState<android.media.MediaPlayer?>,
    private val voicePlayProgress: MutableState<Float>,
    private val uriHandler: androidx.compose.ui.platform.UriHandler,
    private val onNavigateToReader: (groupId: String, postId: String?, title: String) -> Unit,
    private val mergeDetailLoading: MutableState<Boolean>,
    private val repository: ImRepository,
    private val mergeDetailState: MutableState<com.example.hutaoappv1.ui.viewmodel.MergeMessageDetail?>,
    private val chatId: String,
    private val forwardingMessage: MutableState<ChatMessage?>,
    private val mergeForwardMode: MutableState<Boolean>,
    private val showForwardTargetDialog: MutableState<Boolean>,
    private val collectedStickerIds: Set<String>,
    private val uploadProgressMap: androidx.compose.runtime.State<Map<String, Float>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items; an index out of range
        // throws from List.get.
        val msg = items[index]
        // Each action is wrapped in remember, keyed on its inputs, so the same object is reused
        // across recompositions until a key changes, such as a new msg instance. Optional actions
        // are passed as null when their condition fails. Recall needs canRecall. Resend needs
        // isSelf and a sendStatus of 2. Select needs a serverMsgId. Sticker collection needs a
        // non-blank fileId that is not already in collectedStickerIds. Upload progress is looked
        // up by localId as a string; a missing entry gives null. Video and voice progress apply
        // only to the message whose id matches the active id; otherwise video gets null and voice
        // gets 0f.
        ChatBubbleRow(msg, selectionMode.value, msg.id in selectedMessageIds,
            remember(selectedMessageIds, msg, selectionMode) { ToggleSelectionAction(selectedMessageIds, msg, selectionMode) },
            remember(selectionMode, focusManager, keyboardController, showEmojiPanel, msg, context, previewImageUrl, operationHint, videoDownloadingMsgId, previewVideoUrl, videoDownloadProgress, coroutineScope, playingVoiceMsgId, itemScope, voicePlayerRef, voicePlayProgress, uriHandler, onNavigateToReader, mergeDetailLoading, repository, mergeDetailState) {
                // The tap action takes this row's LazyItemScope plus 20 shared fields, and its
                // remember keys list the same 21 inputs, so a change to any of them rebuilds it.
                MessageTapAction(focusManager, keyboardController, msg, context, coroutineScope, itemScope, voicePlayerRef, onNavigateToReader, selectionMode, showEmojiPanel, previewImageUrl, operationHint, videoDownloadingMsgId, previewVideoUrl, videoDownloadProgress, playingVoiceMsgId, voicePlayProgress, uriHandler, repository, mergeDetailLoading, mergeDetailState)
            },
            if (msg.canRecall) remember(msg, coroutineScope, repository, chatId, operationHint) { RecallAction(msg, coroutineScope, repository, chatId, operationHint) } else null,
            remember(forwardingMessage, msg, mergeForwardMode, showForwardTargetDialog) { ForwardAction(msg, forwardingMessage, mergeForwardMode, showForwardTargetDialog) },
            if (msg.isSelf && msg.sendStatus == 2) remember(coroutineScope, msg, context, repository, operationHint) { ResendAction(coroutineScope, msg, repository, context, operationHint) } else null,
            if (msg.serverMsgId != null) remember(selectionMode, selectedMessageIds, msg) { SelectMessageAction(selectedMessageIds, msg, selectionMode) } else null,
            if (msg.contentType == "sticker" && msg.fileId.isNotBlank() && msg.fileId !in collectedStickerIds) remember(coroutineScope, repository, msg, operationHint) { StickerCollectAction(coroutineScope, repository, msg, operationHint) } else null,
            uploadProgressMap.value[msg.localId.toString()],
            if (videoDownloadingMsgId.value == msg.id) videoDownloadProgress.value else null,
            playingVoiceMsgId.value == msg.id,
            if (playingVoiceMsgId.value == msg.id) voicePlayProgress.value else 0f,
        )
    }
}

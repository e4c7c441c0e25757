/*
 * Renders one row of the chat's lazy list by index: a timeline divider, an unread divider or a
 * message bubble, depending on the item's type. For a bubble, it decides once per message id
 * whether to play a fade-and-rise entrance, then assembles the bubble's callbacks and hands them
 * to MessagesChatBubbleRow. Each helper such as messageLongPressAction or recallClickAction is
 * called inside remember and returns the handler, so it runs again only when one of its keys
 * changes. A slot gets null when the message does not qualify for that action. All screen state is
 * owned by the caller and passed in as MutableState, SnapshotStateList or plain values, so this
 * code reads and writes shared state and keeps none of its own.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles everything a row needs so that invoke can be called with just a scope and an index.
 * items is indexed directly, and seenBubbleMessageIds is a plain HashSet that invoke mutates
 * during composition, shared by every index this instance renders.
 */
private class MessagesChatItemContent(
    private val items: List<MessagesChatListItem>,
    private val lastBubbleMessageId: String?,
    private val seenBubbleMessageIds: HashSet<String>,
    private val initialBottomScrollDone: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val selectionMode: MutableState<Boolean>,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val showEmojiPanel: MutableState<Boolean>,
    private val context: Context,
    private val previewImageUrl: MutableState<String?>,
    private val operationHint: MutableState<String?>,
    private val videoDownloadingMsgId: MutableState<String?>,
    private val previewVideoUrl: MutableState<String?>,
    private val videoDownloadProgress: MutableState<Float>,
    private val coroutineScope: CoroutineScope,
    private val playingVoiceMsgId: MutableState<String?>,
    private val voicePlayerRef: MutableState<Any?>,
    private val voicePlayProgress: MutableState<Float>,
    private val textDownloadingMsgId: MutableState<String?>,
    private val onNavigateToLocalTextReader: (String, String) -> Unit,
    private val textDownloadProgress: MutableState<Float>,
    private val onNavigateToReader: (String, String, Int) -> Unit,
    private val onNavigateToBookDetail: (String) -> Unit,
    private val onNavigateToPostDetail: (String) -> Unit,
    private val onNavigateToGroupInviteHandle: (String) -> Unit,
    private val mergeDetailLoading: MutableState<Boolean>,
    private val repository: ImRepository?,
    private val mergeDetailState: MutableState<MergeForwardDetailState?>,
    private val onOpenUserProfile: (String) -> Unit,
    private val isGroupConversation: Boolean,
    private val mentionedUidSet: SnapshotStateList<String>,
    private val isVoiceMode: MutableState<Boolean>,
    private val inputValue: MutableState<String>,
    private val inputFocusRequester: FocusRequester,
    private val replyingMessage: MutableState<MessagesChatMessage?>,
    private val chatId: String,
    private val forwardingMessage: MutableState<MessagesChatMessage?>,
    private val mergeForwardMode: MutableState<Boolean>,
    private val showForwardTargetDialog: MutableState<Boolean>,
    private val collectedStickerIds: Set<String>,
    private val onOpenWebLink: (String) -> Unit,
    private val highlightedMessageId: MutableState<String?>,
    private val pendingReplyJumpMsgId: MutableState<Long?>,
    private val uploadProgressMap: State<Map<String, Float>>,
) {
    // The index must lie within items, since items[index] throws otherwise.
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The when is used as a statement, so an item of any type not listed here renders nothing.
        when (val item = items[index]) {
            is MessagesChatListTimelineItem -> {
                MessagesChatTimelineDivider(item.text)
            }

            is MessagesChatListUnreadDividerItem -> {
                MessagesChatUnreadDivider(item.text)
            }

            is MessagesChatListBubbleItem -> {
                val message: MessagesChatMessage = item.message
                // Only a newly arrived last message animates in, and only after the initial scroll to the bottom.
                val shouldAnimateEnter = remember(message.id) {
                    // add returns true only the first time an id enters the set. A bubble that
                    // leaves composition and comes back recomputes this with add returning false,
                    // so it does not animate again.
                    val isNewSeen: Boolean = seenBubbleMessageIds.add(message.id)
                    // If lastBubbleMessageId is null, no message matches, so nothing animates.
                    isNewSeen && initialBottomScrollDone.value && message.id == lastBubbleMessageId
                }
                val enterAlpha = remember(message.id) {
                    // Non-animated bubbles start at 1 so they appear fully visible on their first
                    // frame rather than flashing from transparent.
                    Animatable(if (shouldAnimateEnter) 0f else 1f)
                }
                // Keyed on the id, so the animation runs at most once per message while the row
                // stays composed. If the row leaves composition mid-animation the coroutine is
                // cancelled, and on return the freshly remembered Animatable starts at 1.
                LaunchedEffect(message.id) {
                    if (!shouldAnimateEnter) {
                        return@LaunchedEffect
                    }
                    // Goes from 0 to 1 over 220 ms. Every layer property below is derived from
                    // this single value.
                    enterAlpha.animateTo(
                        1f,
                        animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
                    )
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .graphicsLayer(block = effect@{
                            // Own messages only fade. Scale and offset are pinned to their resting
                            // values because the block writes every property on each run.
                            if (message.isSelf) {
                                scaleX = 1f
                                scaleY = 1f
                                translationY = 0f
                                alpha = enterAlpha.value
                                return@effect
                            }
                            // Recalled and "system" messages also only fade, with no scale or
                            // rise.
                            if (message.isRecalled || message.contentType == "system") {
                                scaleX = 1f
                                scaleY = 1f
                                translationY = 0f
                                alpha = enterAlpha.value
                                return@effect
                            }
                            // Others' messages grow and rise as they fade in. At enterAlpha 0 the
                            // scale is 0.985 and the bubble sits 12 px lower. At 0.5 it is 0.9925
                            // and 6 px, and at 1 it is 1 and 0 px.
                            scaleX = 0.985f + (0.015f * enterAlpha.value)
                            scaleY = 0.985f + (0.015f * enterAlpha.value)
                            translationY = (1f - enterAlpha.value) * 12f
                            alpha = enterAlpha.value
                        }),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // These are read during composition so the bubble recomposes when selection
                    // mode, the selected ids or the highlighted id change.
                    val bubbleInMultiSelection: Boolean = selectionMode.value
                    val bubbleSelected: Boolean = selectedMessageIds.contains(message.id)
                    val bubbleHighlighted: Boolean = highlightedMessageId.value == message.id
                    // Does nothing outside selection mode. Inside it, a tap toggles this message's
                    // id in the shared selection list.
                    val onBubbleSelect: () -> Unit = remember(selectedMessageIds, message, selectionMode) {
                        select@{
                            if (!selectionMode.value) {
                                return@select
                            }
                            val alreadySelected: Boolean = selectedMessageIds.contains(message.id)
                            if (alreadySelected) {
                                selectedMessageIds.remove(message.id)
                                // Deselecting the last selected message also leaves selection
                                // mode. For example, with one id selected, tapping it empties the
                                // list and sets selectionMode to false.
                                if (selectedMessageIds.isEmpty()) {
                                    selectionMode.value = false
                                }
                            } else {
                                selectedMessageIds.add(message.id)
                            }
                        }
                    }
                    // The keys include the whole message, so an updated message object rebuilds
                    // the handler. The state holders are keys by identity, and their changing
                    // values do not rebuild it.
                    val onBubbleLongPress: () -> Unit = remember(
                        focusManager,
                        keyboardController,
                        showEmojiPanel,
                        message,
                        context,
                        previewImageUrl,
                        operationHint,
                        videoDownloadingMsgId,
                        previewVideoUrl,
                        videoDownloadProgress,
                        coroutineScope,
                        playingVoiceMsgId,
                        voicePlayerRef,
                        voicePlayProgress,
                        textDownloadingMsgId,
                        onNavigateToLocalTextReader,
                        textDownloadProgress,
                        onNavigateToReader,
                        onNavigateToBookDetail,
                        onNavigateToPostDetail,
                        onNavigateToGroupInviteHandle,
                        mergeDetailLoading,
                        repository,
                        mergeDetailState,
                    ) {
                        // Here this is the enclosing Box's BoxScope, since remember's calculation
                        // lambda has no receiver of its own.
                        messageLongPressAction(
                            focusManager = focusManager,
                            keyboardController = keyboardController,
                            message = message,
                            context = context,
                            coroutineScope = coroutineScope,
                            boxScope = this,
                            voicePlayerRef = voicePlayerRef,
                            onNavigateToLocalTextReader = onNavigateToLocalTextReader,
                            onNavigateToReader = onNavigateToReader,
                            onNavigateToBookDetail = onNavigateToBookDetail,
                            onNavigateToPostDetail = onNavigateToPostDetail,
                            onNavigateToGroupInviteHandle = onNavigateToGroupInviteHandle,
                            showEmojiPanel = showEmojiPanel,
                            previewImageUrl = previewImageUrl,
                            operationHint = operationHint,
                            videoDownloadingMsgId = videoDownloadingMsgId,
                            previewVideoUrl = previewVideoUrl,
                            videoDownloadProgress = videoDownloadProgress,
                            playingVoiceMsgId = playingVoiceMsgId,
                            voicePlayProgress = voicePlayProgress,
                            textDownloadingMsgId = textDownloadingMsgId,
                            textDownloadProgress = textDownloadProgress,
                            repository = repository,
                            mergeDetailLoading = mergeDetailLoading,
                            mergeDetailState = mergeDetailState,
                        )
                    }
                    // The avatar is clickable only for other people's messages with a non-blank
                    // sender uid. Otherwise the slot is null.
                    val onBubbleProfileClick: (() -> Unit)? = if (!message.isSelf && !message.senderUid.isBlank()) {
                        remember(onOpenUserProfile, message) {
                            profileClickAction(onOpenUserProfile, message)
                        }
                    } else {
                        null
                    }
                    // Mentioning a sender is offered only in group conversations, and under the
                    // same sender conditions as the avatar click.
                    val onBubbleMentionClick: (() -> Unit)? = if (!message.isSelf && isGroupConversation && !message.senderUid.isBlank()) {
                        remember(mentionedUidSet, message, isVoiceMode, showEmojiPanel, inputValue, inputFocusRequester, keyboardController) {
                            mentionClickAction(
                                mentionedUidSet = mentionedUidSet,
                                message = message,
                                inputFocusRequester = inputFocusRequester,
                                keyboardController = keyboardController,
                                isVoiceMode = isVoiceMode,
                                showEmojiPanel = showEmojiPanel,
                                inputValue = inputValue,
                            )
                        }
                    } else {
                        null
                    }
                    val replyTargetMsgId = message.replyToMsgId
                    val onBubbleReplyPreviewClick: (() -> Unit)? = if (replyTargetMsgId != null) {
                        // The local copy lets the null check narrow the id to Long, which is then
                        // used as a remember key and passed on.
                        val longValue: Long = replyTargetMsgId
                        remember(longValue, pendingReplyJumpMsgId, operationHint) {
                            replyJumpClickAction(longValue, pendingReplyJumpMsgId, operationHint)
                        }
                    } else {
                        null
                    }
                    // The onRetryClick slot receives the handler built by replyClickAction. It is
                    // offered only when the message has a serverMsgId.
                    val onBubbleRetryClick: (() -> Unit)? = if (message.serverMsgId != null) {
                        remember(replyingMessage, message, focusManager, showEmojiPanel, isVoiceMode, inputFocusRequester, keyboardController) {
                            replyClickAction(
                                message = message,
                                focusManager = focusManager,
                                inputFocusRequester = inputFocusRequester,
                                keyboardController = keyboardController,
                                replyingMessage = replyingMessage,
                                showEmojiPanel = showEmojiPanel,
                                isVoiceMode = isVoiceMode,
                            )
                        }
                    } else {
                        null
                    }
                    // Recall is offered only when message.canRecall is true. The chat id and
                    // repository are passed so the built handler can act on this conversation.
                    val onBubbleRecallClick: (() -> Unit)? = if (message.canRecall) {
                        remember(message, coroutineScope, repository, chatId, operationHint) {
                            recallClickAction(message, coroutineScope, repository, chatId, operationHint)
                        }
                    } else {
                        null
                    }
                    // Forward is the only action here, besides long press and copy, that is never
                    // null. It gets the forwarding message, merge-forward flag and target-dialog
                    // flag from the caller.
                    val onBubbleForwardClick: () -> Unit = remember(forwardingMessage, message, mergeForwardMode, showForwardTargetDialog) {
                        forwardClickAction(
                            message = message,
                            forwardingMessage = forwardingMessage,
                            mergeForwardMode = mergeForwardMode,
                            showForwardTargetDialog = showForwardTargetDialog,
                        )
                    }
                    // Offered only for own messages whose sendStatus is 2. The context is among
                    // the handler's inputs.
                    val onBubbleResendClick: (() -> Unit)? = if (message.isSelf && message.sendStatus == 2) {
                        remember(coroutineScope, message, repository, context, operationHint) {
                            resendClickAction(coroutineScope, message, repository, context, operationHint)
                        }
                    } else {
                        null
                    }
                    // Same condition as the resend slot. The onQuoteClick slot receives the
                    // handler built by retryClickAction.
                    val onBubbleQuoteClick: (() -> Unit)? = if (message.isSelf && message.sendStatus == 2) {
                        remember(coroutineScope, repository, message, operationHint) {
                            retryClickAction(coroutineScope, repository, message, operationHint)
                        }
                    } else {
                        null
                    }
                    // The onToggleMultiSelect slot receives deleteSelectClickAction's handler,
                    // which is built from the selection list and selectionMode. It is offered only
                    // when a serverMsgId exists.
                    val onBubbleToggleMultiSelect: (() -> Unit)? = if (message.serverMsgId != null) {
                        remember(selectionMode, selectedMessageIds, message) {
                            deleteSelectClickAction(selectedMessageIds, message, selectionMode)
                        }
                    } else {
                        null
                    }
                    // Offered only for stickers with a non-blank fileId that is not already in
                    // collectedStickerIds. That set is checked on each composition rather than
                    // used as a remember key, so the slot turns null once the sticker is collected
                    // and the row recomposes.
                    val onBubbleHighlightLinks: (() -> Unit)? = if (message.contentType == "sticker" && !message.fileId.isBlank() && !collectedStickerIds.contains(message.fileId)) {
                        remember(coroutineScope, repository, message, operationHint) {
                            stickerSaveClickAction(coroutineScope, repository, message, operationHint)
                        }
                    } else {
                        null
                    }
                    // Always non-null. The onCopyText slot receives the handler that
                    // selectLinkClickAction builds from the selection state.
                    val onBubbleCopyText: () -> Unit = remember(selectionMode, selectedMessageIds, message) {
                        selectLinkClickAction(selectedMessageIds, message, selectionMode)
                    }
                    MessagesChatBubbleRow(
                        message = message,
                        selectionMode = bubbleInMultiSelection,
                        isSelected = bubbleSelected,
                        isHighlighted = bubbleHighlighted,
                        onSelectToggle = onBubbleSelect,
                        onLongPress = onBubbleLongPress,
                        onAvatarClick = onBubbleProfileClick,
                        onMentionClick = onBubbleMentionClick,
                        onReplyPreviewClick = onBubbleReplyPreviewClick,
                        onRetryClick = onBubbleRetryClick,
                        onRecallClick = onBubbleRecallClick,
                        onForwardClick = onBubbleForwardClick,
                        onResendClick = onBubbleResendClick,
                        onQuoteClick = onBubbleQuoteClick,
                        onToggleMultiSelect = onBubbleToggleMultiSelect,
                        onHighlightLinks = onBubbleHighlightLinks,
                        onOpenWebLink = onOpenWebLink,
                        onCopyText = onBubbleCopyText,
                        uploadProgress = uploadProgressMap.value[message.localId.toString()],
                        downloadProgress = if (videoDownloadingMsgId.value == message.id) {
                            videoDownloadProgress.value
                        } else {
                            if (textDownloadingMsgId.value == message.id) {
                                textDownloadProgress.value
                            } else {
                                null
                            }
                        },
                        isVoicePlaying = playingVoiceMsgId.value == message.id,
                        voicePlayProgress = if (playingVoiceMsgId.value == message.id) {
                            voicePlayProgress.value
                        } else {
                            0f
                        },
                    )
                }
            }
        }
    }
}

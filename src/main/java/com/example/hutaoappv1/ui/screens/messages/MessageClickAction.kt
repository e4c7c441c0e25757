/*
 * Handles a tap on a chat message. It first dismisses focus, the keyboard and the emoji panel,
 * then branches on the message's content type. Image, video, voice and text-file taps write
 * preview, download or playback state into the shared MutableState holders, and they launch
 * downloads or playback on the supplied coroutine scope. Share, invite and text-reader cases call
 * the navigation callbacks instead. Any case that cannot proceed writes a hint to the
 * operation-hint state. The get/set helpers at the bottom are plain wrappers around reading or
 * writing a MutableState's value.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.net.Uri

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImMergeDetailState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This is a per-message click handler shaped as a () -> Unit, so it can be passed wherever a
 * lambda is expected. It holds every state holder it writes and every navigation callback it may
 * call.
 */
internal class MessageClickAction(
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val message: MessagesChatMessage,
    private val context: android.content.Context,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val thisBox: BoxScope,
    private val voicePlayerRef: MutableState<android.media.MediaPlayer?>,
    private val onNavigateToLocalTextReader: (String, String) -> Unit,
    private val onNavigateToReader: (Int, Int, String) -> Unit,
    private val onNavigateToBookDetail: (Int) -> Unit,
    private val onNavigateToPostDetail: (Long) -> Unit,
    private val onNavigateToGroupInviteHandle: (String) -> Unit,
    private val showEmojiPanelDelegate: MutableState<Boolean>,
    private val previewImageUrlDelegate: MutableState<String>,
    private val operationHintDelegate: MutableState<String>,
    private val videoDownloadingMsgIdDelegate: MutableState<String>,
    private val previewVideoUrlDelegate: MutableState<String>,
    private val videoDownloadProgressDelegate: MutableState<Float>,
    private val playingVoiceMsgIdDelegate: MutableState<String>,
    private val voicePlayProgressDelegate: MutableState<Float>,
    private val textDownloadingMsgIdDelegate: MutableState<String>,
    private val textDownloadProgressDelegate: MutableState<Float>,
    private val repository: com.example.hutaoappv1.im.repository.ImRepository,
    private val mergeDetailLoadingDelegate: MutableState<Boolean>,
    private val mergeDetailStateDelegate: MutableState<ImMergeDetailState?>
) : () -> Unit {
    override fun invoke() {
        // These dismissals run for every content type, including types the when below has no
        // branch for; such messages get no further effect.
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
        setShowEmojiPanel(showEmojiPanelDelegate, false)
        when (message.contentType) {
            "image", "sticker" -> {
                // Images and stickers share one preview path; a blank resolved URL means there is
                // nothing to preview, so a hint is shown instead.
                val preview = resolveMessagesImageDisplayUrl(context, message)
                if (preview.isNotBlank()) {
                    setPreviewImageUrl(previewImageUrlDelegate, preview)
                } else {
                    setOperationHint(operationHintDelegate, "当前图片暂不可预览")
                }
            }
            "video" -> {
                // This blocks a new video while any video download is in progress, not only this
                // message's, and it returns with no hint.
                if (getVideoDownloadingMsgId(videoDownloadingMsgIdDelegate).isNotBlank()) return
                val playUrl = resolveMessagesVideoPlayUrl(context, message)
                if (playUrl.isBlank()) {
                    setOperationHint(operationHintDelegate, "当前视频暂不可播放")
                    return
                }
                // Only a non-blank fileId is checked against the video cache; with a blank fileId,
                // cached is false.
                val cached = message.fileId.isNotBlank() && hasCachedMessagesVideo(context, message.fileId)
                // Since "https" also starts with "http", both remote schemes go to the download
                // path unless cached; any other URL form is previewed directly.
                if (cached || !playUrl.startsWith("http")) {
                    setPreviewVideoUrl(previewVideoUrlDelegate, playUrl)
                } else {
                    // The downloading id and zero progress are set before the coroutine starts, so
                    // a second tap hits the guard above at once.
                    setVideoDownloadingMsgId(videoDownloadingMsgIdDelegate, message.id)
                    setVideoDownloadProgress(videoDownloadProgressDelegate, 0f)
                    // The download runs on Dispatchers.IO and receives the progress, id, preview
                    // and hint holders to update.
                    coroutineScope.launch(Dispatchers.IO) {
                        downloadMessageVideo(
                            context,
                            message.fileId,
                            message.actionUrl,
                            videoDownloadProgressDelegate,
                            videoDownloadingMsgIdDelegate,
                            previewVideoUrlDelegate,
                            operationHintDelegate
                        )
                    }
                }
            }
            "voice" -> {
                // 已在播同一条语音：停止并释放播放器
                if (getPlayingVoiceMsgId(playingVoiceMsgIdDelegate) == message.id) {
                    // Tapping the voice message that is already playing works as a stop: the
                    // player is released, and the id and progress are cleared.
                    runCatching { voicePlayerRef.value?.release() }
                    voicePlayerRef.value = null
                    setPlayingVoiceMsgId(playingVoiceMsgIdDelegate, "")
                    setVoicePlayProgress(voicePlayProgressDelegate, 0f)
                } else {
                    // Tapping a different voice message first releases any current player, so only
                    // one plays at a time. runCatching ignores a failure from release.
                    runCatching { voicePlayerRef.value?.release() }
                    voicePlayerRef.value = null
                    setPlayingVoiceMsgId(playingVoiceMsgIdDelegate, message.id)
                    setVoicePlayProgress(voicePlayProgressDelegate, 0f)
                    // Playback is launched on the scope's own dispatcher (no IO switch) and gets
                    // the scope itself, plus the player reference and progress holders.
                    coroutineScope.launch {
                        playVoiceMessage(
                            message,
                            context,
                            operationHintDelegate,
                            playingVoiceMsgIdDelegate,
                            voicePlayerRef,
                            coroutineScope,
                            voicePlayProgressDelegate
                        )
                    }
                }
            }
            "share_post" -> {
                // A postId of 0 or below counts as missing post data.
                if (message.postId > 0L) {
                    onNavigateToPostDetail(message.postId)
                } else {
                    setOperationHint(operationHintDelegate, "当前帖子信息不完整")
                }
            }
            "share_novel" -> {
                if (message.bookId > 0) {
                    // Given a valid bookId, articleId picks the target. For example, bookId 5 with
                    // articleId 12 opens the reader at that article, while articleId 0 opens the
                    // book detail page.
                    if (message.articleId > 0) {
                        onNavigateToReader(message.bookId, message.articleId, message.title.ifBlank { "小说详情" })
                    } else {
                        onNavigateToBookDetail(message.bookId)
                    }
                } else {
                    setOperationHint(operationHintDelegate, "当前小说信息不完整")
                }
            }
            "group_invite" -> {
                // An invite without a ticket hash cannot be handled, so only a hint is shown.
                if (message.inviteTicketHash.isBlank()) {
                    setOperationHint(operationHintDelegate, "邀请凭证缺失，暂无法处理")
                } else {
                    onNavigateToGroupInviteHandle(message.inviteTicketHash)
                }
            }
            "file" -> {
                // This guard covers only this message's download; a different file message can
                // start its own while this one is running.
                if (getTextDownloadingMsgId(textDownloadingMsgIdDelegate) == message.id) {
                    setOperationHint(operationHintDelegate, "文本文件下载中，请稍候")
                    return
                }
                // The txt check is made on the title alone, before any cache or URL is consulted.
                if (!isMessagesTxtFile(message.title)) {
                    setOperationHint(operationHintDelegate, "当前仅支持打开 txt 文本文件")
                    return
                }
                // When a fileId exists, this block always returns: it uses the cache, starts a
                // download, or shows a hint. The later local and remote branches are never
                // reached.
                if (message.fileId.isNotBlank()) {
                    // The cache lookup falls back to "message.txt" for a blank title, which
                    // differs from the display fallback passed to the reader.
                    val cachedFile = getCachedMessagesTextFile(
                        context,
                        message.fileId,
                        message.title.ifBlank { "message.txt" }
                    )
                    if (cachedFile != null) {
                        setOperationHint(operationHintDelegate, "已命中文本缓存")
                        onNavigateToLocalTextReader(
                            message.title.ifBlank { "文本文件" },
                            Uri.fromFile(cachedFile).toString()
                        )
                        return
                    }
                    if (message.actionUrl.isNotBlank()) {
                        // The downloading id and progress are set before the IO launch, so the
                        // in-progress guard above catches repeat taps.
                        setTextDownloadingMsgId(textDownloadingMsgIdDelegate, message.id)
                        setTextDownloadProgress(textDownloadProgressDelegate, 0f)
                        setOperationHint(operationHintDelegate, "正在下载文本文件...")
                        coroutineScope.launch(Dispatchers.IO) {
                            // MessageTextFileOpener is given the navigation callback and the state
                            // holders, so opening the reader after download happens there.
                            MessageTextFileOpener(
                                context,
                                message,
                                coroutineScope,
                                textDownloadProgressDelegate,
                                onNavigateToLocalTextReader,
                                textDownloadingMsgIdDelegate,
                                operationHintDelegate
                            ).open()
                        }
                    } else {
                        setOperationHint(operationHintDelegate, "当前资源链接暂不可用")
                    }
                    return
                }
                if (!message.localMediaUrl.isNullOrBlank() && !message.localMediaUrl.startsWith("content://")) {
                    onNavigateToLocalTextReader(
                        message.title.ifBlank { "文本文件" },
                        message.localMediaUrl
                    )
                    return
                }
                // Without a fileId, a remote URL is handed straight to the reader rather than
                // downloaded and cached first.
                if (message.actionUrl.isNotBlank()) {
                    setOperationHint(operationHintDelegate, "正在打开远端文本...")
                    onNavigateToLocalTextReader(
                        message.title.ifBlank { "文本文件" },
                        message.actionUrl
                    )
                } else {
                    if (message.localMediaUrl.isNotBlank()) {
                        setOperationHint(operationHintDelegate, "原始文本权限已失效，请等待消息同步后再打开")
                    } else {
                        setOperationHint(operationHintDelegate, "当前资源链接暂不可用")
                    }
                }
            }
            "merge_forward" -> {
                // 打开聊天记录详情
                if (message.mergeId.isBlank()) {
                    setOperationHint(operationHintDelegate, "当前聊天记录标识不完整")
                } else {
                    // Loading the merged record runs on the scope; the loading flag, detail state
                    // and hint holders are passed in for loadMergeDetail to update.
                    coroutineScope.launch {
                        loadMergeDetail(
                            repository = repository,
                            message = message,
                            mergeDetailLoading = mergeDetailLoadingDelegate,
                            mergeDetailState = mergeDetailStateDelegate,
                            operationHint = operationHintDelegate
                        )
                    }
                }
            }
        }
    }
}

// 聊天界面状态的读写辅助
internal fun setShowEmojiPanel(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

internal fun setPreviewImageUrl(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

internal fun setOperationHint(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

internal fun setVideoDownloadingMsgId(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

internal fun getVideoDownloadingMsgId(delegate: MutableState<String>): String {
    return delegate.value
}

internal fun setPreviewVideoUrl(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

internal fun setVideoDownloadProgress(delegate: MutableState<Float>, value: Float) {
    delegate.value = value
}

internal fun setPlayingVoiceMsgId(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

internal fun getPlayingVoiceMsgId(delegate: MutableState<String>): String {
    return delegate.value
}

internal fun setVoicePlayProgress(delegate: MutableState<Float>, value: Float) {
    delegate.value = value
}

internal fun setTextDownloadingMsgId(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

internal fun getTextDownloadingMsgId(delegate: MutableState<String>): String {
    return delegate.value
}

internal fun setTextDownloadProgress(delegate: MutableState<Float>, value: Float) {
    delegate.value = value
}

internal fun setMergeDetailLoading(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

internal fun setMergeDetailState(delegate: MutableState<ImMergeDetailState?>, value: ImMergeDetailState?) {
    delegate.value = value
}

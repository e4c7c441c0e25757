/*
 * Handles a tap on one chat message. Outside selection mode it first drops focus and hides the
 * keyboard and emoji panel, then branches on the content type. Images and stickers open a preview
 * and shared novels open the reader. Files open through the URI handler, voice messages toggle
 * playback, videos play directly or download first, and merged forwards load their detail. Results
 * go back only through the shared Compose states passed in, and suspend work runs in the supplied
 * coroutine scope.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.UriHandler
import com.example.hutaoappv1.im.repository.ImMergeDetailState
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class MessageItemClickAction(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val message: ChatMessage,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val itemScope: LazyItemScope,
    private val voicePlayerRef: MutableState<MediaPlayer?>,
    private val onNavigateToReader: (Int, Int?, String) -> Unit,
    private val selectionMode: MutableState<Boolean>,
    private val showEmojiPanel: MutableState<Boolean>,
    private val previewImageUrl: MutableState<String>,
    private val operationHint: MutableState<String>,
    private val videoDownloadingMsgId: MutableState<String>,
    private val previewVideoUrl: MutableState<String>,
    private val videoDownloadProgress: MutableState<Float>,
    private val playingVoiceMsgId: MutableState<String>,
    private val voicePlayProgress: MutableState<Float>,
    private val uriHandler: UriHandler,
    private val repository: ImRepository,
    private val mergeDetailLoading: MutableState<Boolean>,
    private val mergeDetailState: MutableState<ImMergeDetailState>,
) : () -> Unit {
    override fun invoke() {
        // In selection mode a tap does nothing here.
        if (isSelectionMode(selectionMode)) return
        // With force = true, focus is cleared even if the focused node would otherwise keep it.
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
        setShowEmojiPanel(showEmojiPanel, false)
        // Any content type not listed, such as plain text, gets only the focus and panel reset
        // above.
        when (message.contentType) {
            "image", "sticker" -> {
                val openUrl = resolveImageDisplayUrl(context, message)
                // A blank resolved URL shows a hint instead of opening an empty preview.
                if (openUrl.isNotBlank()) setPreviewImageUrl(previewImageUrl, openUrl)
                else setOperationHint(operationHint, "当前图片暂不可预览")
            }
            "share_novel" -> {
                // A bookId of zero or less counts as missing. A blank title is replaced by a
                // fallback label, and a null articleId is passed through unchanged.
                if (message.bookId > 0) onNavigateToReader(message.bookId, message.articleId, message.title.ifBlank { "小说详情" })
                else setOperationHint(operationHint, "当前小说信息不完整")
            }
            "file" -> {
                if (message.actionUrl.isNotBlank()) {
                    // Wrapping openUri in runCatching turns a failure, such as no handler for the
                    // link, into a hint instead of a crash.
                    runCatching { uriHandler.openUri(message.actionUrl) }.onFailure { setOperationHint(operationHint, "打开失败，请稍后重试") }
                } else setOperationHint(operationHint, "当前资源链接暂不可用")
            }
            "voice" -> {
                // Tapping the voice message that is already playing stops it: the player is
                // released and the id and progress are cleared.
                if (readPlayingVoiceMsgId(playingVoiceMsgId) == message.id) {
                    runCatching { voicePlayerRef.value?.release() }
                    voicePlayerRef.value = null
                    setPlayingVoiceMsgId(playingVoiceMsgId, "")
                    setVoicePlayProgress(voicePlayProgress, 0f)
                } else {
                    // Releasing any existing player first keeps one voice message playing at a
                    // time. The id is set before playVoice starts so the UI marks this message as
                    // active at once.
                    runCatching { voicePlayerRef.value?.release() }
                    voicePlayerRef.value = null
                    setPlayingVoiceMsgId(playingVoiceMsgId, message.id)
                    setVoicePlayProgress(voicePlayProgress, 0f)
                    coroutineScope.launch {
                        playVoice(message, context, operationHint, playingVoiceMsgId, voicePlayerRef, coroutineScope, voicePlayProgress)
                    }
                }
            }
            "video" -> {
                // While any download is running, the id is non-blank and further video taps are
                // ignored.
                if (readVideoDownloadingMsgId(videoDownloadingMsgId).isBlank()) {
                    val playUrl = resolveVideoPlayUrl(context, message)
                    if (playUrl.isBlank()) setOperationHint(operationHint, "当前视频暂不可播放")
                    else {
                        // A cache hit counts only when the message has a fileId and
                        // getCachedVideoFile finds a file for it.
                        val hasCache = message.fileId.isNotBlank() && getCachedVideoFile(context, message.fileId) != null
                        // Remote videos without a local copy are downloaded before playback
                        val canDownloadForPlayback = !hasCache && playUrl.startsWith("http")
                        // Example: no cache and an https URL leads to a download. A cached file or
                        // a non-http URL opens playUrl directly.
                        if (canDownloadForPlayback) {
                            // Setting the id before launching makes the check above block repeat
                            // taps immediately.
                            setVideoDownloadingMsgId(videoDownloadingMsgId, message.id)
                            setVideoDownloadProgress(videoDownloadProgress, 0f)
                            // The download runs on Dispatchers.IO, off the main thread. It
                            // receives the progress, id, preview and hint states to report back
                            // through.
                            coroutineScope.launch(Dispatchers.IO) {
                                downloadVideo(
                                    context = context,
                                    fileId = message.fileId,
                                    actionUrl = message.actionUrl,
                                    videoDownloadProgress = videoDownloadProgress,
                                    videoDownloadingMsgId = videoDownloadingMsgId,
                                    previewVideoUrl = previewVideoUrl,
                                    operationHint = operationHint,
                                )
                            }
                        } else setPreviewVideoUrl(previewVideoUrl, playUrl)
                    }
                }
            }
            "merge_forward" -> {
                // Detail is fetched only for a non-blank mergeId. The loading, detail and hint
                // states are handed to loadMergeDetail.
                if (message.mergeId.isNotBlank()) coroutineScope.launch {
                    loadMergeDetail(repository, message, mergeDetailLoading, mergeDetailState, operationHint)
                }
                else setOperationHint(operationHint, "当前聊天记录标识不完整")
            }
        }
    }
}

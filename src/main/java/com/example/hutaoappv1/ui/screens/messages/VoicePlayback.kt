/*
 * Plays a voice message. A playable path is found off the main thread, preferring a cached copy of
 * the message's URL and falling back to a resolved local path. A MediaPlayer is then built on the
 * main thread and prepared asynchronously; once prepared it starts and progress is polled in the
 * caller's scope. The shared MutableStates (hint, playing ID, progress, player reference) are how
 * the UI sees each outcome.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 播放语音消息的核心逻辑。
 *
 * 优先从本地缓存播放（cacheMessagesVoiceFromUrl），
 * 其次解析本地文件路径（resolveMessagesVoicePlayPath）。
 *
 * @param message        语音消息实体
 * @param context        Android 上下文（用于 MediaPlayer 和缓存语音文件）
 * @param operationHint  操作提示文字（用于更新 UI 状态）
 * @param playingVoiceMsgId 当前播放的消息 ID（用于更新 UI 播放指示）
 * @param voicePlayerRef 当前 MediaPlayer 的引用（用于停止/释放）
 * @param coroutineScope 协程作用域（用于播放进度轮询）
 * @param voicePlayProgress 播放进度（用于更新 UI 进度条）
 */
internal suspend fun playVoiceMessage(
    message: MessagesChatMessage,
    context: Context,
    operationHint: MutableState<String>,
    playingVoiceMsgId: MutableState<String>,
    voicePlayerRef: MutableState<android.media.MediaPlayer?>,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    voicePlayProgress: MutableState<Float>
) {
    val path = withContext(Dispatchers.IO) {
        val fileId = message.fileId
        // actionUrl wins; localMediaUrl is used only when actionUrl is blank.
        val url = message.actionUrl.ifBlank { message.localMediaUrl }
        if (fileId.isNotBlank() && url.isNotBlank()) {
            // A cached file ends the block early as a file URI, so local path resolution is
            // skipped.
            cacheMessagesVoiceFromUrl(context, fileId, url)?.let { return@withContext Uri.fromFile(it).toString() }
        }
        resolveMessagesVoicePlayPath(context, message)
    }
    // A blank path means neither source gave a file, so the playing indicator is cleared.
    if (path.isBlank()) {
        operationHint.value = "语音文件不可用"
        playingVoiceMsgId.value = ""
        return
    }
    withContext(Dispatchers.Main) {
        val player = android.media.MediaPlayer()
        try {
            player.setDataSource(context, Uri.parse(path))
            player.setOnPreparedListener {
                it.start()
                // 启动播放进度轮询协程
                coroutineScope.launch {
                    // runCatching keeps the poll from crashing once the completion listener has
                    // released the player; the loop ends when playback stops.
                    while (runCatching { it.isPlaying }.getOrDefault(false)) {
                        val dur = it.duration
                        // Example: position 1500 ms of 3000 ms gives 0.5; a zero duration gives 0.
                        voicePlayProgress.value = if (dur > 0) it.currentPosition.toFloat() / dur else 0f
                        delay(100)
                    }
                }
            }
            player.setOnCompletionListener {
                playingVoiceMsgId.value = ""
                voicePlayProgress.value = 0f
                runCatching { it.release() }
                voicePlayerRef.value = null
            }
            player.setOnErrorListener { _, _, _ ->
                playingVoiceMsgId.value = ""
                voicePlayProgress.value = 0f
                operationHint.value = "语音播放失败"
                // Returning true marks the error handled, so the completion listener is not
                // called.
                true
            }
            player.prepareAsync()
            // The reference is stored only after setup succeeds.
            voicePlayerRef.value = player
        } catch (_: Throwable) {
            operationHint.value = "语音播放失败"
            playingVoiceMsgId.value = ""
            runCatching { player.release() }
        }
    }
}

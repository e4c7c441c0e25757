/*
 * Runs reader text-to-speech as one shared, Compose-observable controller with two playback
 * sources: realtime synthesis of the chapter over a websocket, and prerecorded audio items played
 * from remote URLs. For realtime, startRealtime splits the chapter into segments and
 * connectRealtime opens the socket. Once it authenticates, segments are sent one at a time. Each
 * sentence's audio chunks are gathered between sentence_start and sentence_end and queued in
 * TtsAudioQueuePlayer, and the player's queue callbacks ask for the next segment when the queue
 * runs low. socketGeneration and playbackSource guard against late callbacks from torn-down
 * connections or players. Failures trigger up to three resumable retries. At chapter end a spoken
 * announcement precedes the onAutoNextRequested callback.
 */
package com.example.hutaoappv1.tts

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecurityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * A single process-wide instance. Fields declared with state delegates are Compose snapshot state,
 * so UI that reads them recomposes on change. The plain private vars are bookkeeping that only
 * this object's methods change.
 */
object ReaderTtsController {
    /**
     * Most methods branch on this value: pause acts only in Streaming or Finished, resume only in
     * Paused, and suppressAutoFollow and requestOpenPanel check isActive().
     */
    var status by mutableStateOf<TtsStatus>(TtsStatus.Idle)
        internal set
    var currentArticle by mutableStateOf<ReaderTtsArticle?>(null)
        internal set
    var infoPayload by mutableStateOf<TtsInfoPayload?>(null)
        internal set
    val voices = mutableStateListOf<TtsVoice>()
    val zhAudioItems = mutableStateListOf<ZhAudioItem>()
    /**
     * Falls back to the first voice when selectedVoiceID is blank or matches nothing. For example,
     * an ID of "" with voices [a, b] yields a. It is null only when the voice list is empty.
     */
    val selectedVoice: TtsVoice?
        get() = voices.firstOrNull { it.voiceID == selectedVoiceID } ?: voices.firstOrNull()
    var selectedVoiceID by mutableStateOf("")
        internal set
    /**
     * Speech rate and pitch are kept as floats but sent to the server through toInt(), so 12.7
     * becomes 12. The update methods clamp them to -50..50, while init loads the stored value as
     * is.
     */
    var speechRate by mutableFloatStateOf(0f)
        private set
    var pitch by mutableFloatStateOf(0f)
        private set
    var currentSegmentIndex by mutableIntStateOf(0)
        private set
    var totalSegmentCount by mutableIntStateOf(0)
        private set
    var currentSentenceText by mutableStateOf("")
        private set
    /**
     * Set from the player's onSentenceStarted callback, so it follows what is audible, not what is
     * being received. It is null for prerecorded audio and for the auto-next announcement.
     */
    var highlightedParagraphDPRange by mutableStateOf<IntRange?>(null)
        private set
    /**
     * Wall-clock deadline in milliseconds. shouldAutoFollow returns false until
     * System.currentTimeMillis() reaches it.
     */
    var autoFollowSuppressedUntilMs by mutableStateOf(0L)
        private set
    var autoFollowResumeVersion by mutableIntStateOf(0)
        internal set
    /**
     * A counter, not a flag, so observers react to every request, including repeated ones that
     * would leave a boolean unchanged.
     */
    var panelOpenRequestVersion by mutableIntStateOf(0)
        private set
    /**
     * showUserMessage sets both latestMessage and latestUserMessage. updatePanelMessage sets
     * latestMessage and panelMessage but leaves latestUserMessage alone.
     */
    var latestMessage by mutableStateOf<String?>(null)
        private set
    var latestUserMessage by mutableStateOf<String?>(null)
        private set
    var panelMessage by mutableStateOf("")
        private set
    var sleepTimerEndAtMs by mutableStateOf(0L)
        internal set
    var sleepTimerLabel by mutableStateOf("")
        internal set
    var isLoadingZhAudio by mutableStateOf(false)
        internal set
    /**
     * When null, auto-next is disabled and chapter end only shows a completion message. It is
     * invoked after isAutoNextInFlight is set, which is the condition onAutoNextChapterLoaded
     * requires before it starts the next chapter.
     */
    var onAutoNextRequested: ((nextArticleId: Int, nextArticleTitle: String) -> Unit)? = null

    private const val PREF_NAME = "next_reader_tts"
    private const val KEY_SELECTED_VOICE_ID = "selected_voice_id"
    private const val KEY_SPEECH_RATE = "speech_rate"
    private const val KEY_PITCH = "pitch"
    /**
     * retryAttemptCount resets on every successful segment "done" and on each non-retry start, so
     * this limits consecutive failures, not failures per chapter.
     */
    private const val MAX_RETRY_ATTEMPTS = 3
    /**
     * maybeRequestNextSegment sends another segment only when the player has at most this many
     * playable items left.
     */
    private const val LOW_WATER_QUEUE_SIZE = 10
    /**
     * A matched highlight wider than this many paragraphs collapses to its first paragraph. For
     * example, 3..10 spans 8 and becomes 3..3.
     */
    private const val MAX_HIGHLIGHT_PARAGRAPH_SPAN = 6

    private const val AUTO_FOLLOW_SUPPRESS_MS = 3_000L

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Dispatchers.Main
     * keeps socket events and state changes on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var appContext: Context? = null
    internal var socketClient: TtsSecureWebSocketClient? = null
    internal var audioPlayer: TtsAudioQueuePlayer? = null
    internal var sleepTimerJob: Job? = null
    private var initialized = false
    /**
     * Incremented whenever a socket is discarded. Each client's event callback captures the value
     * current at its creation and drops events once the two differ.
     */
    internal var socketGeneration = 0L

    /**
     * Holds the segments, source paragraphs and per-segment paragraph indexes used for sending
     * text, retry positions and highlight matching. It is cleared when the source or start
     * position changes.
     */
    internal var latestSegmentation: TtsSegmentationResult? = null
    /**
     * Cached compacted form of each source paragraph, built once per start so highlight matching
     * does not recompact on every sentence.
     */
    internal var latestCompactSourceParagraphs: List<String> = emptyList()
    /**
     * Last paragraph index a sentence was mapped to. -1 means none yet. The fuzzy and sequential
     * fallbacks use it to prefer paragraphs at or after it.
     */
    internal var lastLocatedParagraphDPIndex = -1
    internal var startParagraphDPIndex: Int? = null
    /**
     * Characters to skip in the first paragraph when reading starts from a text selection. It is
     * passed to the segmenter and reset to 0 by every other start path.
     */
    internal var trimStartCharsInFirstParagraph = 0
    /**
     * A blank value means no synthesis request is outstanding. Closing the socket sends a cancel
     * only when it is non-blank.
     */
    private var activeReqId = ""
    /**
     * Collects the audio chunks of the sentence currently arriving. It is created at
     * sentence_start and handed to the player at sentence_end.
     */
    private var currentReceivingSentence: TtsSentenceAudio? = null
    private var activeVoiceID = ""
    /**
     * Only one segment request may be outstanding at a time. This flag blocks sendCurrentSegment,
     * maybeRequestNextSegment and the announcement until "done" arrives.
     */
    private var isSegmentRequestInFlight = false
    /**
     * True once every segment (or the announcement) has been generated. After that, socket close
     * or failure is tolerated, and queue drain counts as real completion rather than an early
     * stop.
     */
    private var generationFinished = false
    private var activeRequestPurpose = TtsRequestPurpose.ArticleSegment
    /**
     * Set when the announcement's "done" arrives. navigateAutoNextIfReady requires it together
     * with isAutoNextInFlight before invoking the handler.
     */
    internal var autoNextAnnouncementQueued = false
    private var autoNextAnnouncementAudioQueued = false
    internal var playbackSource = TtsPlaybackSource.None
    private var activeZhAudioItem: ZhAudioItem? = null
    /**
     * Candidate URLs for the active prerecorded item. activeZhAudioUrlIndex moves forward through
     * them when one fails to play.
     */
    internal var activeZhAudioUrls: List<String> = emptyList()
    internal var activeZhAudioUrlIndex = 0
    private var zhAudioProgressJob: Job? = null
    private var retryJob: Job? = null
    private var autoNextFallbackJob: Job? = null
    private var autoFollowResumeJob: Job? = null
    private var retryAttemptCount = 0
    /**
     * Start paragraph recorded at the last start. currentRetryParagraphDPIndex uses it as the
     * final fallback.
     */
    private var retryStartParagraphDPIndex: Int? = null
    var activeZhAudioTitle by mutableStateOf("")
        private set
    var activeZhAudioSubtitle by mutableStateOf("")
        private set
    var zhAudioPositionMs by mutableStateOf(0L)
        private set
    var zhAudioDurationMs by mutableStateOf(0L)
        private set
    var zhAudioPlaybackSpeed by mutableFloatStateOf(1f)
        private set
    var canPlayPreviousZhAudio by mutableStateOf(false)
        private set
    var canPlayNextZhAudio by mutableStateOf(false)
        private set
    var isAutoNextInFlight by mutableStateOf(false)
        private set

    /**
     * Visible only while prerecorded audio is the source and has a title. stop and source switches
     * blank the title.
     */
    val isZhAudioPlaybackVisible: Boolean
        get() = playbackSource == TtsPlaybackSource.ZhAudio && activeZhAudioTitle.isNotBlank()

    /**
     * appContext is refreshed on every call, but preferences are read only the first time. Later
     * calls keep the in-memory voice, rate and pitch, which may have been changed since.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        if (initialized) return
        initialized = true
        val sp = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        selectedVoiceID = sp.getString(KEY_SELECTED_VOICE_ID, "") ?: ""
        speechRate = sp.getFloat(KEY_SPEECH_RATE, 0f)
        pitch = sp.getFloat(KEY_PITCH, 0f)
    }

    /**
     * Only prepares state for the panel and does not stop current playback. It resets the
     * selection trim and messages, then fetches service info and the prerecorded list with the
     * session token.
     */
    fun preparePanel(context: Context, article: ReaderTtsArticle, startParagraphDPIndex: Int?) {
        init(context)
        currentArticle = article
        this.startParagraphDPIndex = startParagraphDPIndex
        trimStartCharsInFirstParagraph = 0
        latestMessage = null
        latestUserMessage = null
        panelMessage = ""
        refreshInfo(context, UserSession.token)
        loadZhAudioItems(article.articleId, UserSession.token)
    }

    fun refreshInfo(context: Context, token: String) {
        scope.launch { fetchInfo(token, context) }
    }

    fun loadZhAudioItems(articleId: Int, token: String) {
        // A blank token or a non-positive article ID clears the list synchronously, so a stale
        // list from another chapter is not shown.
        if (token.isBlank() || articleId <= 0) {
            zhAudioItems.clear()
            return
        }
        scope.launch { fetchZhAudioItems(articleId, token) }
    }

    /**
     * Voices without permission are refused with the server-supplied message, or a default when
     * that is blank. Nothing is stored, and false is returned.
     */
    fun selectVoice(context: Context, voice: TtsVoice): Boolean {
        if (!voice.hasPermission) {
            showUserMessage(voice.permissionMessage?.takeIf { it.isNotBlank() } ?: "当前音色暂无权限")
            return false
        }
        selectedVoiceID = voice.voiceID
        persist(context)
        return true
    }

    fun updateSpeechRate(context: Context, value: Float) {
        speechRate = value.coerceIn(-50f, 50f)
        persist(context)
    }

    fun updatePitch(context: Context, value: Float) {
        pitch = value.coerceIn(-50f, 50f)
        persist(context)
    }

    /**
     * Each guard shows a message and returns false without touching playback state. Past the
     * guards, it resets all realtime bookkeeping and returns true as soon as connecting has begun.
     * Later failures show up only through status.
     */
    fun startRealtime(context: Context, isRetry: Boolean = false, recreatePlayer: Boolean = true): Boolean {
        val article = currentArticle ?: run {
            showUserMessage("章节内容加载完成后才能听书")
            return false
        }
        if (article.articleContent.isBlank()) {
            showUserMessage("章节内容加载完成后才能听书")
            return false
        }
        if (!UserSession.isLoggedIn || UserSession.token.isBlank()) {
            showUserMessage("请先登录后再使用听书")
            return false
        }
        val voice = selectedVoice ?: run {
            showUserMessage("暂无可用音色")
            return false
        }
        if (!voice.hasPermission) {
            showUserMessage(voice.permissionMessage?.takeIf { it.isNotBlank() } ?: "当前音色暂无权限")
            return false
        }

        // Segments start at startParagraphDPIndex, or from the top when that is null, with the
        // trim applied. An empty result means there is nothing to read.
        val segmentation = TtsTextSegmenter.splitChapterText(article, startParagraphDPIndex, trimStartCharsInFirstParagraph)
        if (segmentation.segments.isEmpty()) {
            showUserMessage("当前章节暂无可朗读内容")
            return false
        }

        latestSegmentation = segmentation
        latestCompactSourceParagraphs = segmentation.sourceParagraphs.map { it.compactForMatch() }
        lastLocatedParagraphDPIndex = -1
        currentSegmentIndex = 0
        totalSegmentCount = segmentation.segments.size
        // Shows at most the first 80 characters of the first segment until real sentence text
        // arrives.
        currentSentenceText = segmentation.segments.first().take(80)
        activeVoiceID = voice.voiceID
        activeReqId = ""
        currentReceivingSentence = null
        isSegmentRequestInFlight = false
        generationFinished = false
        activeRequestPurpose = TtsRequestPurpose.ArticleSegment
        autoNextAnnouncementQueued = false
        autoNextAnnouncementAudioQueued = false
        isAutoNextInFlight = false
        playbackSource = TtsPlaybackSource.Realtime
        activeZhAudioItem = null
        activeZhAudioUrls = emptyList()
        activeZhAudioUrlIndex = 0
        // A retry keeps the attempt counter and leaves retryJob and autoNextFallbackJob running. A
        // fresh start resets the counter and cancels both.
        if (!isRetry) {
            retryAttemptCount = 0
        }
        retryStartParagraphDPIndex = startParagraphDPIndex
        if (!isRetry) {
            retryJob?.cancel()
            retryJob = null
            autoNextFallbackJob?.cancel()
            autoNextFallbackJob = null
        }

        // Logs only lengths, IDs and rounded settings, not the text itself.
        TtsDebugLog.d(
            "start realtime article=${article.articleId} contentLen=${article.articleContent.length} " +
                "segments=${segmentation.segments.size} firstSegmentLen=${segmentation.segments.first().length} " +
                "voice=${voice.voiceID} rate=${speechRate.toInt()} pitch=${pitch.toInt()}"
        )
        connectRealtime(context, recreatePlayer = recreatePlayer)
        return true
    }

    fun clearMessage() {
        latestMessage = null
        latestUserMessage = null
    }

    fun requestOpenPanel() {
        // Opening the panel is only requested while playback is active or just completed, and only
        // for a known article.
        if (!status.isActive() && status !is TtsStatus.PlaybackCompleted) return
        if (currentArticle == null) return
        panelOpenRequestVersion += 1
    }

    private fun showUserMessage(message: String) {
        latestMessage = message
        latestUserMessage = message
    }

    internal fun failWithMessage(message: String) {
        showUserMessage(message)
        status = TtsStatus.Failed(message)
    }

    /**
     * Formats retry progress, for example attempt 2 shows as 2/3.
     */
    private fun retryPanelMessage(attempt: Int): String = "连接中，正在重试 $attempt/$MAX_RETRY_ATTEMPTS"

    internal fun updatePanelMessage(message: String) {
        panelMessage = message
        latestMessage = message
    }

    /**
     * Any previous timer is cancelled first. Null or a value of zero or less turns the timer off.
     * Otherwise the end time is now plus minutes × 60,000 ms, so 15 minutes adds 900,000 ms.
     */
    fun scheduleSleepTimer(minutes: Int?) {
        sleepTimerJob?.cancel()
        sleepTimerJob = null
        if (minutes != null && minutes > 0) {
            val endAt = System.currentTimeMillis() + minutes * 60_000L
            sleepTimerEndAtMs = endAt
            sleepTimerLabel = "${minutes}分钟后关闭"
            updatePanelMessage("已设置 $minutes 分钟后停止听书")
            sleepTimerJob = scope.launch {
                sleepTimerEnd(endAt)
            }
        } else {
            sleepTimerEndAtMs = 0L
            sleepTimerLabel = ""
            updatePanelMessage("已关闭睡眠定时")
        }
    }

    /**
     * With silent set, the panel message is left untouched, as stop does.
     */
    fun cancelSleepTimer(silent: Boolean = false) {
        sleepTimerJob?.cancel()
        sleepTimerJob = null
        sleepTimerEndAtMs = 0L
        sleepTimerLabel = ""
        if (!silent) updatePanelMessage("已关闭睡眠定时")
    }

    /**
     * Tears down every job, the socket and the player, and clears all playback state to Closed.
     * socketGeneration is bumped before the socket closes so that queued events from it are
     * dropped. currentArticle, the voice list and the settings are kept.
     */
    fun stop() {
        retryJob?.cancel()
        retryJob = null
        autoNextFallbackJob?.cancel()
        autoNextFallbackJob = null
        autoFollowResumeJob?.cancel()
        autoFollowResumeJob = null
        zhAudioProgressJob?.cancel()
        zhAudioProgressJob = null
        retryAttemptCount = 0
        retryStartParagraphDPIndex = null
        cancelSleepTimer(silent = true)
        socketGeneration++
        socketClient?.close(sendCancel = activeReqId.isNotBlank(), activeReqId = activeReqId)
        socketClient = null
        audioPlayer?.release()
        audioPlayer = null
        status = TtsStatus.Closed
        currentSentenceText = ""
        panelMessage = ""
        highlightedParagraphDPRange = null
        lastLocatedParagraphDPIndex = -1
        currentSegmentIndex = 0
        totalSegmentCount = 0
        latestSegmentation = null
        latestCompactSourceParagraphs = emptyList()
        trimStartCharsInFirstParagraph = 0
        activeReqId = ""
        currentReceivingSentence = null
        isSegmentRequestInFlight = false
        generationFinished = false
        activeRequestPurpose = TtsRequestPurpose.ArticleSegment
        autoNextAnnouncementQueued = false
        autoNextAnnouncementAudioQueued = false
        playbackSource = TtsPlaybackSource.None
        activeZhAudioItem = null
        activeZhAudioUrls = emptyList()
        activeZhAudioUrlIndex = 0
        activeZhAudioTitle = ""
        activeZhAudioSubtitle = ""
        zhAudioPositionMs = 0L
        zhAudioDurationMs = 0L
        canPlayPreviousZhAudio = false
        canPlayNextZhAudio = false
        isAutoNextInFlight = false
    }

    /**
     * Only a login check happens here. Loading and playing happen asynchronously inside
     * startZhAudio, and true means the attempt has begun.
     */
    fun playZhAudio(context: Context, item: ZhAudioItem): Boolean {
        if (!UserSession.isLoggedIn || UserSession.token.isBlank()) {
            showUserMessage("请先登录后再使用听书")
            return false
        }
        startZhAudio(context, item)
        return true
    }

    /**
     * Ignored unless prerecorded audio is the source. After completion, the same item restarts
     * from the beginning rather than resuming.
     */
    fun toggleZhAudioPlayPause(context: Context) {
        if (playbackSource != TtsPlaybackSource.ZhAudio) return
        when (status) {
            is TtsStatus.Streaming, is TtsStatus.Finished -> pause()
            is TtsStatus.Paused -> resume()
            is TtsStatus.PlaybackCompleted -> {
                activeZhAudioItem?.let { item ->
                    startZhAudio(context.applicationContext, item)
                }
            }
            else -> Unit
        }
    }

    fun seekZhAudioTo(positionMs: Long) {
        if (playbackSource != TtsPlaybackSource.ZhAudio) return
        audioPlayer?.seekTo(positionMs)
        // Progress is refreshed right away so the UI shows the new position without waiting for
        // the next poll.
        refreshZhAudioProgress()
    }

    fun updateZhAudioPlaybackSpeed(speed: Float) {
        // The clamped speed is remembered even when nothing plays, and playActiveZhAudioUrl
        // applies it to the next player it creates.
        zhAudioPlaybackSpeed = speed.coerceIn(0.5f, 2.0f)
        if (playbackSource == TtsPlaybackSource.ZhAudio) {
            audioPlayer?.setPlaybackSpeed(zhAudioPlaybackSpeed)
        }
    }

    /**
     * Only items by the same speaker count as neighbours. See findAdjacentZhAudio.
     */
    fun playPreviousZhAudio(context: Context): Boolean {
        val previous = findAdjacentZhAudio(step = -1) ?: return false
        startZhAudio(context.applicationContext, previous)
        return true
    }

    fun playNextZhAudio(context: Context): Boolean {
        val next = findAdjacentZhAudio(step = 1) ?: return false
        startZhAudio(context.applicationContext, next)
        return true
    }

    /**
     * Negative paragraph and trim values are clamped to 0. When info and voices are already
     * loaded, reading starts immediately and returns startRealtime's result. Otherwise status
     * becomes LoadingInfo and the start waits in a coroutine, so true only means the attempt is
     * pending.
     */
    fun startReadFromSelection(
        context: Context,
        article: ReaderTtsArticle,
        paragraphDPIndex: Int,
        trimStartChars: Int
    ): Boolean {
        init(context)
        if (!UserSession.isLoggedIn || UserSession.token.isBlank()) {
            showUserMessage("请先登录后再使用听书")
            return false
        }

        stopCurrentPlaybackForNewSource()
        currentArticle = article
        startParagraphDPIndex = paragraphDPIndex.coerceAtLeast(0)
        trimStartCharsInFirstParagraph = trimStartChars.coerceAtLeast(0)
        latestSegmentation = null
        latestCompactSourceParagraphs = emptyList()
        lastLocatedParagraphDPIndex = -1
        latestMessage = null
        latestUserMessage = null
        panelMessage = ""

        if (infoPayload != null && voices.isNotEmpty()) {
            return startRealtime(context.applicationContext)
        }

        status = TtsStatus.LoadingInfo
        scope.launch { loadInfoThenStartRead(context) }
        return true
    }

    /**
     * Stops only when something is playing or has just finished, so navigating while idle leaves
     * state as it is.
     */
    fun stopForManualNavigation() {
        if (!status.isActive() && status !is TtsStatus.PlaybackCompleted) return
        TtsDebugLog.d("stop tts for manual navigation status=${status.javaClass.simpleName}")
        stop()
    }

    /**
     * Updates the copy of the article only when the ID or title differs. If chapter audio has
     * already finished playing and generation is done when the next chapter becomes known,
     * auto-next is triggered now.
     */
    fun updateNextChapterInfo(nextArticleId: Int, nextArticleTitle: String) {
        val article = currentArticle ?: return
        if (article.nextArticleId != nextArticleId || article.nextArticleTitle != nextArticleTitle) {
            currentArticle = article.copy(
                nextArticleId = nextArticleId,
                nextArticleTitle = nextArticleTitle
            )
            if (playbackSource == TtsPlaybackSource.Realtime && status is TtsStatus.PlaybackCompleted) {
                if (generationFinished && nextArticleId > 0) {
                    handleAutoNextPlaybackCompleted(currentArticle)
                }
            }
        }
    }

    /**
     * Proceeds only while auto-next is in flight, so a regular chapter load never starts reading.
     * The flag is cleared first. The old source is torn down, which releases the player still
     * holding the announcement, and the new chapter is read from its beginning.
     */
    fun onAutoNextChapterLoaded(context: Context, article: ReaderTtsArticle): Boolean {
        if (!isAutoNextInFlight) return false
        isAutoNextInFlight = false
        currentArticle = article
        startParagraphDPIndex = null
        trimStartCharsInFirstParagraph = 0
        latestSegmentation = null
        latestCompactSourceParagraphs = emptyList()
        stopCurrentPlaybackForNewSource()
        return startRealtime(context)
    }

    fun pause() {
        if (status is TtsStatus.Streaming || status is TtsStatus.Finished) {
            audioPlayer?.pause()
            status = TtsStatus.Paused
        }
    }

    fun resume() {
        if (status is TtsStatus.Paused) {
            audioPlayer?.resume()
            status = TtsStatus.Streaming
            // Resuming can refill the queue, because requests are held back while paused.
            maybeRequestNextSegment()
        }
    }

    /**
     * In any state other than playing or paused, this starts realtime reading, including after
     * failure, closing or completion.
     */
    fun togglePlayPause(context: Context) {
        when (status) {
            is TtsStatus.Streaming, is TtsStatus.Finished -> pause()
            is TtsStatus.Paused -> resume()
            else -> startRealtime(context)
        }
    }

    /**
     * Restarts from the first paragraph of the current highlight, or from the original start when
     * nothing is highlighted. The selection trim is dropped, so the paragraph is read in full.
     */
    fun restartRealtimeFromCurrentPosition(context: Context): Boolean {
        val article = currentArticle ?: return false
        val restartParagraphDPIndex = highlightedParagraphDPRange?.first ?: startParagraphDPIndex
        TtsDebugLog.d("restart realtime article=${article.articleId} paragraph=$restartParagraphDPIndex status=${status.javaClass.simpleName}")
        stopCurrentPlaybackForNewSource()
        currentArticle = article
        startParagraphDPIndex = restartParagraphDPIndex
        trimStartCharsInFirstParagraph = 0
        latestSegmentation = null
        latestCompactSourceParagraphs = emptyList()
        lastLocatedParagraphDPIndex = -1
        return startRealtime(context)
    }

    /**
     * Handles socket-level failures. If the queued audio already reaches the last paragraph, the
     * chapter is treated as generated and left to finish playing. For example, with 20 paragraphs
     * and a queued range of 15..19, 19 + 1 >= 20 holds. Otherwise it retries from the paragraph
     * after the queued tail, keeping the player so queued audio keeps playing, until attempts,
     * context or login run out.
     */
    private fun scheduleRetryOrFail(reason: String) {
        if (playbackSource != TtsPlaybackSource.Realtime) return
        if (retryJob?.isActive == true) return

        val context = appContext
        val article = currentArticle
        val playedRange = audioPlayer?.lastQueuedArticleParagraphRange()
        // When no segmentation exists, the paragraph count is estimated by cleaning the article
        // text and counting newline-separated lines.
        val totalParagraphs = latestSegmentation?.sourceParagraphs?.size
            ?: article?.articleContent?.let { TtsTextSegmenter.cleanText(it).split("\n").size }
            ?: 0
        if (playedRange != null && totalParagraphs > 0 && playedRange.last + 1 >= totalParagraphs) {
            cleanupRealtimeSocketAfterFailure()
            generationFinished = true
            status = TtsStatus.Finished
            updatePanelMessage("本章音频生成完成，等待播放结束")
            TtsDebugLog.d("socket failed after queue covered article tail=$playedRange reason=$reason")
            return
        }

        val restartParagraphDPIndex = playedRange?.last?.plus(1) ?: currentRetryParagraphDPIndex()
        if (retryAttemptCount >= MAX_RETRY_ATTEMPTS || article == null || context == null || !UserSession.isLoggedIn || UserSession.token.isBlank()) {
            cleanupAfterRealtimeFailure()
            failWithMessage("听书服务维护中，请过一会再试")
            TtsDebugLog.e("realtime retry exhausted reason=$reason attempts=$retryAttemptCount")
            return
        }

        retryAttemptCount += 1
        cleanupRealtimeSocketAfterFailure()
        val attempt = retryAttemptCount
        status = TtsStatus.Connecting
        updatePanelMessage(retryPanelMessage(attempt))
        retryJob?.cancel()
        retryJob = scope.launch {
            retryRealtimeAfterDelay(
                attempt = attempt,
                article = article,
                retryParagraph = restartParagraphDPIndex,
                queuedTail = playedRange,
                reason = reason,
                context = context
            )
        }
    }

    /**
     * Handles player errors, service errors and early queue drain. The tail check applies only
     * when queued audio is kept. With preserveQueuedAudio false, the player is also released, and
     * the restart point comes from currentRetryParagraphDPIndex.
     */
    private fun scheduleBreakpointRetryOrFail(reason: String, preserveQueuedAudio: Boolean) {
        if (playbackSource != TtsPlaybackSource.Realtime) return
        if (retryJob?.isActive == true) return

        val context = appContext
        val article = currentArticle
        val playedRange = audioPlayer?.lastQueuedArticleParagraphRange()
        val totalParagraphs = latestSegmentation?.sourceParagraphs?.size
            ?: article?.articleContent?.let { TtsTextSegmenter.cleanText(it).split("\n").size }
            ?: 0
        if (preserveQueuedAudio && playedRange != null && totalParagraphs > 0 && playedRange.last + 1 >= totalParagraphs) {
            cleanupRealtimeSocketAfterFailure()
            generationFinished = true
            status = TtsStatus.Finished
            updatePanelMessage("本章音频生成完成，等待播放结束")
            TtsDebugLog.d("breakpoint retry skipped because queue covered article tail=$playedRange reason=$reason")
            return
        }

        val restartParagraphDPIndex = currentRetryParagraphDPIndex()
        if (retryAttemptCount >= MAX_RETRY_ATTEMPTS || article == null || context == null || !UserSession.isLoggedIn || UserSession.token.isBlank()) {
            cleanupAfterRealtimeFailure()
            failWithMessage("听书服务维护中，请过一会再试")
            TtsDebugLog.e("breakpoint retry exhausted reason=$reason attempts=$retryAttemptCount")
            return
        }

        retryAttemptCount += 1
        if (preserveQueuedAudio) {
            cleanupRealtimeSocketAfterFailure()
        } else {
            cleanupAfterRealtimeFailure()
        }
        val attempt = retryAttemptCount
        status = TtsStatus.Connecting
        updatePanelMessage(retryPanelMessage(attempt))
        retryJob?.cancel()
        retryJob = scope.launch {
            breakpointRetryOrFail(
                attempt = attempt,
                article = article,
                retryParagraph = restartParagraphDPIndex,
                queuedTail = playedRange,
                preserveQueuedAudio = preserveQueuedAudio,
                reason = reason,
                context = context
            )
        }
    }

    /**
     * Priority order: the paragraph after the last queued one (queued 4..6 gives 7), then the
     * first paragraph of the current segment, then the current start, then the start recorded when
     * realtime began. Null means start from the top.
     */
    private fun currentRetryParagraphDPIndex(): Int? {
        audioPlayer?.lastQueuedArticleParagraphRange()?.let { return it.last + 1 }
        latestSegmentation?.segmentParagraphIndexes?.getOrNull(currentSegmentIndex)?.firstOrNull()?.let { return it }
        startParagraphDPIndex?.let { return it }
        return retryStartParagraphDPIndex
    }

    /**
     * Drops only the socket and request state. The player and its queued audio are untouched, so
     * playback can continue during a retry. No cancel is sent because the connection is already
     * failing.
     */
    private fun cleanupRealtimeSocketAfterFailure() {
        socketGeneration++
        socketClient?.close(sendCancel = false, activeReqId = activeReqId)
        socketClient = null
        activeReqId = ""
        currentReceivingSentence = null
        isSegmentRequestInFlight = false
        activeRequestPurpose = TtsRequestPurpose.ArticleSegment
        autoNextAnnouncementQueued = false
        autoNextAnnouncementAudioQueued = false
        isAutoNextInFlight = false
    }

    /**
     * Full realtime teardown after failure: the socket, the player, the highlight, and the
     * generation-finished flag.
     */
    private fun cleanupAfterRealtimeFailure() {
        cleanupRealtimeSocketAfterFailure()
        audioPlayer?.release()
        audioPlayer = null
        highlightedParagraphDPRange = null
        lastLocatedParagraphDPIndex = -1
        generationFinished = false
    }

    /**
     * Only acts during active playback. Each call pushes the deadline forward and replaces the
     * pending resume job. While paused, only the deadline is set and no resume job is launched.
     */
    fun suppressAutoFollow(reason: String, durationMs: Long = AUTO_FOLLOW_SUPPRESS_MS) {
        if (!status.isActive()) return
        autoFollowSuppressedUntilMs = System.currentTimeMillis() + durationMs
        TtsDebugLog.hl("auto-follow suppressed reason=$reason durationMs=$durationMs")
        autoFollowResumeJob?.cancel()
        if (status !is TtsStatus.Paused) {
            autoFollowResumeJob = scope.launch {
                resumeAutoFollowAfter(durationMs, reason)
            }
        }
    }

    fun shouldAutoFollow(): Boolean =
        System.currentTimeMillis() >= autoFollowSuppressedUntilMs

    /**
     * The endpoint and timeouts come from the fetched info, defaulting to 5 s to connect and 60 s
     * to read. A retry with recreatePlayer set to false reuses the existing player so queued audio
     * survives. Any old socket is closed after the generation bump, so its late events are
     * discarded.
     */
    private fun connectRealtime(context: Context, recreatePlayer: Boolean = true) {
        val endpoint = infoPayload?.tts?.endpointURL.orEmpty()
        if (endpoint.isBlank()) {
            failWithMessage("听书接口地址无效")
            return
        }
        status = TtsStatus.Connecting
        val security = SecurityManager.init(context.applicationContext)
        val connectTimeout = infoPayload?.tts?.connectTimeoutSec ?: 5
        val readTimeout = infoPayload?.tts?.timeoutSec ?: 60
        TtsDebugLog.d("connect realtime endpoint=$endpoint connectTimeout=$connectTimeout timeout=$readTimeout recreatePlayer=$recreatePlayer")
        if (recreatePlayer || audioPlayer == null) {
            audioPlayer?.release()
            audioPlayer = createRealtimeAudioPlayer(context.applicationContext)
        }

        socketGeneration++
        socketClient?.close(sendCancel = activeReqId.isNotBlank(), activeReqId = activeReqId)
        socketClient = null
        activeReqId = ""
        currentReceivingSentence = null
        isSegmentRequestInFlight = false
        val generation = socketGeneration
        var socket: TtsSecureWebSocketClient? = null
        // The callback compares both the generation and the client identity. socket is assigned
        // after construction because the lambda must refer to the client it belongs to. Events are
        // moved onto the Main scope before handling.
        val client = TtsSecureWebSocketClient { event ->
            scope.launch {
                // Events from a replaced or outdated connection are dropped.
                if (generation == socketGeneration && socketClient === socket) {
                    handleSocketEvent(event)
                }
            }
        }
        socket = client
        socketClient = client
        client.connect(
            endpointUrl = AppConfig.resolveUrl(endpoint),
            token = UserSession.token,
            deviceId = security.getDeviceId(),
            clientVersion = "android-${AppConfig.APP_VERSION_NAME}",
            connectTimeoutSec = connectTimeout,
            timeoutSec = readTimeout
        )
    }

    /**
     * The title falls back to the book title when the chapter title is blank. The subtitle joins
     * the non-blank book title and author. All callbacks only affect state while the realtime
     * source is active or generation is in progress, as checked inside each one.
     */
    private fun createRealtimeAudioPlayer(context: Context): TtsAudioQueuePlayer {
        return TtsAudioQueuePlayer(
            context = context.applicationContext,
            title = currentArticle?.articleTitle?.ifBlank { null } ?: currentArticle?.bookTitle.orEmpty(),
            subtitle = listOfNotNull(
                currentArticle?.bookTitle?.takeIf { it.isNotBlank() },
                currentArticle?.authorName?.takeIf { it.isNotBlank() }
            ).joinToString(" · "),
            coverUri = currentArticle?.bookCover?.takeIf { it.isNotBlank() }?.let(Uri::parse),
            onSentenceStarted = { sentence ->
                currentSentenceText = sentence.sentenceText
                highlightedParagraphDPRange = sentence.paragraphDPRange
                TtsDebugLog.hl("sentence playback started reqId=${sentence.reqID} seq=${sentence.sentenceSeq} paragraphRange=${sentence.paragraphDPRange}")
                status = TtsStatus.Streaming
            },
            onPlaybackCompleted = {
                if (playbackSource == TtsPlaybackSource.Realtime) {
                    // The player drained its queue. handleRealtimePlaybackCompleted decides
                    // whether this is the real end or an early drain.
                    handleRealtimePlaybackCompleted()
                }
            },
            onError = { message ->
                if (playbackSource == TtsPlaybackSource.Realtime && !generationFinished) {
                    // While segments remain to be generated, a player error restarts from the
                    // current position with a fresh player. After generation, it is shown as a
                    // failure.
                    scheduleBreakpointRetryOrFail("player error: $message", preserveQueuedAudio = false)
                } else {
                    failWithMessage(message)
                }
            },
            onQueueChanged = { remaining ->
                TtsDebugLog.d("queue changed remaining=$remaining inFlight=$isSegmentRequestInFlight")
                maybeRequestNextSegment()
            },
            onExternalPlayPause = { isPlaying ->
                if (isPlaying && status is TtsStatus.Paused) {
                    status = TtsStatus.Streaming
                    // Media-session play can resume generation requests that were held back while
                    // paused.
                    maybeRequestNextSegment()
                } else if (!isPlaying && (status is TtsStatus.Streaming || status is TtsStatus.Finished)) {
                    status = TtsStatus.Paused
                }
            }
        )
    }

    /**
     * A drained queue before generation finished, with no announcement pending, means audio ran
     * out early. It triggers a resumable retry that keeps whatever is still queued. Otherwise the
     * chapter is complete and auto-next may begin.
     */
    private fun handleRealtimePlaybackCompleted() {
        if (!generationFinished && !autoNextAnnouncementQueued) {
            TtsDebugLog.d("retry playback completed before generation finished status=${status.javaClass.simpleName} inFlight=$isSegmentRequestInFlight")
            scheduleBreakpointRetryOrFail("playback completed before generation finished", preserveQueuedAudio = true)
            return
        }

        status = TtsStatus.PlaybackCompleted
        val article = currentArticle
        val handler = onAutoNextRequested
        val nextId = article?.nextArticleId ?: 0
        // Auto-next is skipped when there is no handler or no next chapter, or when an
        // announcement was sent but has not yet reported "done".
        if (handler == null || nextId <= 0 || (isAutoNextInFlight && !autoNextAnnouncementQueued)) {
            updatePanelMessage("本章播放完成")
            return
        }
        handleAutoNextPlaybackCompleted(article)
    }

    /**
     * True when all text is generated and no request is outstanding, so the socket ending is
     * expected and audio already queued should keep playing.
     */
    private fun shouldKeepRealtimePlaybackAfterSocketEnd(): Boolean {
        return playbackSource == TtsPlaybackSource.Realtime &&
            generationFinished &&
            !isSegmentRequestInFlight &&
            activeReqId.isBlank()
    }

    /**
     * If the announcement has already been generated, this navigates. If auto-next has not begun,
     * it tries to speak the announcement first and calls the handler directly when that cannot be
     * sent. If an announcement is still generating, it does nothing.
     */
    private fun handleAutoNextPlaybackCompleted(article: ReaderTtsArticle?) {
        val nextId = article?.nextArticleId ?: 0
        val nextTitle = article?.nextArticleTitle.orEmpty()
        val handler = onAutoNextRequested
        if (nextId <= 0 || handler == null) {
            updatePanelMessage("本章播放完成")
            return
        }
        if (isAutoNextInFlight && autoNextAnnouncementQueued) {
            navigateAutoNextIfReady("announcement playback completed")
            return
        }
        if (!isAutoNextInFlight) {
            isAutoNextInFlight = true
            val title = nextTitle.ifBlank { "下一章" }
            if (sendAutoNextAnnouncement("当前章节已结束，即将播放下一章《$title》")) {
                updatePanelMessage("即将播放下一章")
            } else {
                TtsDebugLog.d("auto-next announcement unavailable, navigate directly nextId=$nextId")
                updatePanelMessage("正在加载下一章")
                handler(nextId, nextTitle)
            }
        }
    }

    /**
     * Navigates only when an announcement is both in flight and generated, and a next chapter and
     * handler exist. The queued flag and fallback job are cleared first so navigation happens
     * once.
     */
    internal fun navigateAutoNextIfReady(reason: String): Boolean {
        val article = currentArticle
        val nextId = article?.nextArticleId ?: 0
        val nextTitle = article?.nextArticleTitle.orEmpty()
        val handler = onAutoNextRequested
        if (!isAutoNextInFlight || !autoNextAnnouncementQueued || nextId <= 0 || handler == null) {
            TtsDebugLog.d(
                "auto-next not ready reason=$reason inFlight=$isAutoNextInFlight queued=$autoNextAnnouncementQueued nextId=$nextId handler=${handler != null}"
            )
            return false
        }

        TtsDebugLog.d("auto-next navigate reason=$reason nextId=$nextId title=$nextTitle")
        autoNextAnnouncementQueued = false
        autoNextFallbackJob?.cancel()
        autoNextFallbackJob = null
        updatePanelMessage("正在加载下一章")
        handler(nextId, nextTitle)
        return true
    }

    /**
     * Replaces any earlier fallback job. It is launched when the announcement finishes generating.
     */
    private fun scheduleAutoNextFallback() {
        autoNextFallbackJob?.cancel()
        autoNextFallbackJob = scope.launch {
            autoNextFallback()
        }
    }

    /**
     * Needs an open socket, a voice, and no outstanding segment request. The request gets its own
     * ID and purpose, so its sentences skip paragraph matching. If the send fails, the purpose and
     * ID revert and false tells the caller to navigate directly.
     */
    private fun sendAutoNextAnnouncement(text: String): Boolean {
        val client = socketClient ?: return false
        val voiceID = activeVoiceID.ifBlank { selectedVoiceID }
        if (voiceID.isBlank()) return false
        if (isSegmentRequestInFlight) return false

        activeReqId = "auto_next_${System.currentTimeMillis()}_${(1000..9999).random()}"
        activeRequestPurpose = TtsRequestPurpose.AutoNextAnnouncement
        autoNextAnnouncementQueued = false
        autoNextAnnouncementAudioQueued = false
        currentReceivingSentence = null
        currentSentenceText = text
        highlightedParagraphDPRange = null

        val sent = client.sendStart(
            reqId = activeReqId,
            text = text,
            voice = voiceID,
            speechRate = speechRate.toInt(),
            pitch = pitch.toInt()
        )
        if (!sent) {
            activeRequestPurpose = TtsRequestPurpose.ArticleSegment
            activeReqId = ""
            return false
        }
        isSegmentRequestInFlight = true
        status = TtsStatus.Streaming
        TtsDebugLog.d("auto-next announcement sent reqId=$activeReqId text=$text")
        return true
    }

    /**
     * Any realtime or previous prerecorded playback is torn down first. Status stays Connecting
     * until the item's URLs are loaded in the coroutine.
     */
    private fun startZhAudio(context: Context, item: ZhAudioItem) {
        stopCurrentPlaybackForNewSource()
        playbackSource = TtsPlaybackSource.ZhAudio
        activeZhAudioItem = item
        activeZhAudioUrls = emptyList()
        activeZhAudioUrlIndex = 0
        activeZhAudioTitle = item.displayTitle
        activeZhAudioSubtitle = item.subtitle
        zhAudioPositionMs = 0L
        zhAudioDurationMs = 0L
        refreshZhAudioAdjacentState()
        currentSentenceText = item.displayTitle
        highlightedParagraphDPRange = null
        status = TtsStatus.Connecting
        latestMessage = null
        scope.launch { loadZhAudio(item, context) }
    }

    /**
     * playbackSource is set to None first, so callbacks from the player and socket being released
     * find a mismatched source and are ignored. Status, currentArticle, the sleep timer and
     * isAutoNextInFlight are left as they are.
     */
    private fun stopCurrentPlaybackForNewSource() {
        playbackSource = TtsPlaybackSource.None
        socketGeneration++
        zhAudioProgressJob?.cancel()
        zhAudioProgressJob = null
        socketClient?.close(sendCancel = activeReqId.isNotBlank(), activeReqId = activeReqId)
        socketClient = null
        audioPlayer?.release()
        audioPlayer = null
        highlightedParagraphDPRange = null
        lastLocatedParagraphDPIndex = -1
        activeReqId = ""
        currentReceivingSentence = null
        isSegmentRequestInFlight = false
        generationFinished = false
        activeRequestPurpose = TtsRequestPurpose.ArticleSegment
        autoNextAnnouncementQueued = false
        autoNextAnnouncementAudioQueued = false
        activeZhAudioItem = null
        activeZhAudioUrls = emptyList()
        activeZhAudioUrlIndex = 0
        activeZhAudioTitle = ""
        activeZhAudioSubtitle = ""
        zhAudioPositionMs = 0L
        zhAudioDurationMs = 0L
        canPlayPreviousZhAudio = false
        canPlayNextZhAudio = false
    }

    /**
     * Builds a fresh player for the URL at activeZhAudioUrlIndex and queues it as a single item
     * whose IDs are derived from the item's tsID and the URL index. A blank or missing URL fails
     * immediately. Playback errors move on to the next URL before failing.
     */
    internal fun playActiveZhAudioUrl(context: Context) {
        val item = activeZhAudioItem ?: return
        val mediaUrl = activeZhAudioUrls.getOrNull(activeZhAudioUrlIndex)
        if (mediaUrl.isNullOrBlank()) {
            failWithMessage("播放链接无效")
            return
        }
        audioPlayer?.release()
        audioPlayer = TtsAudioQueuePlayer(
            context = context.applicationContext,
            title = item.displayTitle,
            subtitle = item.subtitle,
            coverUri = currentArticle?.bookCover?.takeIf { it.isNotBlank() }?.let(Uri::parse),
            onSentenceStarted = { sentence ->
                currentSentenceText = sentence.sentenceText
                highlightedParagraphDPRange = null
                status = TtsStatus.Streaming
            },
            onPlaybackCompleted = {
                if (playbackSource == TtsPlaybackSource.ZhAudio) {
                    continueZhAudioAutoNext(context.applicationContext)
                }
            },
            onError = { message ->
                if (!tryNextZhAudioUrl(context.applicationContext, message)) {
                    failWithMessage(message)
                }
            },
            onExternalPlayPause = { isPlaying ->
                if (isPlaying && status is TtsStatus.Paused) {
                    status = TtsStatus.Streaming
                } else if (!isPlaying && (status is TtsStatus.Streaming || status is TtsStatus.Finished)) {
                    status = TtsStatus.Paused
                }
            },
            onPositionChanged = { position, duration ->
                if (playbackSource == TtsPlaybackSource.ZhAudio) {
                    zhAudioPositionMs = position
                    // A duration of 0 or less is treated as unknown and keeps the last known
                    // value.
                    if (duration > 0L) zhAudioDurationMs = duration
                }
            },
            onPlaybackSpeedChanged = { speed ->
                if (playbackSource == TtsPlaybackSource.ZhAudio) {
                    zhAudioPlaybackSpeed = speed
                }
            }
        )
        // Carries the stored speed over to the new player.
        audioPlayer?.setPlaybackSpeed(zhAudioPlaybackSpeed)
        val sentence = TtsSentenceAudio(
            reqID = "zh_${item.tsID}_${activeZhAudioUrlIndex}",
            sentenceSeq = activeZhAudioUrlIndex,
            sentenceText = item.displayTitle,
            segmentIndex = 0,
            paragraphDPRange = null,
            purpose = TtsRequestPurpose.ZhAudioURL
        )
        currentSentenceText = item.displayTitle
        highlightedParagraphDPRange = null
        status = TtsStatus.Streaming
        audioPlayer?.enqueueRemote(
            mediaId = "zh_${item.tsID}_${activeZhAudioUrlIndex}",
            uri = mediaUrl,
            sentence = sentence,
            mediaTitle = item.displayTitle,
            mediaSubtitle = item.subtitle
        )
        refreshZhAudioAdjacentState()
        startZhAudioProgressPolling()
    }

    /**
     * Moves to the next URL of the same item. For example, with 3 URLs and index 2, the next index
     * 3 is out of range, so it returns false and the caller reports the error.
     */
    private fun tryNextZhAudioUrl(context: Context, failedMessage: String): Boolean {
        if (playbackSource != TtsPlaybackSource.ZhAudio) return false
        val nextIndex = activeZhAudioUrlIndex + 1
        if (nextIndex >= activeZhAudioUrls.size) return false
        activeZhAudioUrlIndex = nextIndex
        updatePanelMessage("当前链接播放失败，尝试备用链接")
        TtsDebugLog.e("zh audio url failed, try fallback index=$activeZhAudioUrlIndex message=$failedMessage")
        playActiveZhAudioUrl(context.applicationContext)
        return true
    }

    /**
     * Plays the next item by the same speaker after the current one. If the current item is not
     * found, indexOfFirst gives -1, and drop(0) searches the whole list. With none left, it marks
     * completion and pins the position to the duration.
     */
    private fun continueZhAudioAutoNext(context: Context) {
        val current = activeZhAudioItem ?: return
        val currentIndex = zhAudioItems.indexOfFirst { it.tsID == current.tsID }
        val next = zhAudioItems
            .drop((currentIndex + 1).coerceAtLeast(0))
            .firstOrNull { it.speakerName == current.speakerName }

        if (next == null) {
            status = TtsStatus.PlaybackCompleted
            updatePanelMessage("其他音频播放完成")
            currentSentenceText = ""
            highlightedParagraphDPRange = null
            zhAudioPositionMs = zhAudioDurationMs
            return
        }

        updatePanelMessage("即将播放下一集：${next.displayTitle}")
        startZhAudio(context.applicationContext, next)
    }

    /**
     * Replaces any earlier polling job, so only one poller runs per active item.
     */
    private fun startZhAudioProgressPolling() {
        zhAudioProgressJob?.cancel()
        zhAudioProgressJob = scope.launch {
            pollZhAudioProgress()
        }
    }

    internal fun refreshZhAudioProgress() {
        val player = audioPlayer ?: return
        zhAudioPositionMs = player.currentPositionMs()
        zhAudioDurationMs = player.durationMs()
    }

    private fun refreshZhAudioAdjacentState() {
        canPlayPreviousZhAudio = findAdjacentZhAudio(step = -1) != null
        canPlayNextZhAudio = findAdjacentZhAudio(step = 1) != null
    }

    /**
     * Returns null when there is no active item or it is missing from the list. Only the sign of
     * step matters: negative searches backward for the nearest earlier same-speaker item,
     * otherwise forward.
     */
    private fun findAdjacentZhAudio(step: Int): ZhAudioItem? {
        val current = activeZhAudioItem ?: return null
        val currentIndex = zhAudioItems.indexOfFirst { it.tsID == current.tsID }
        if (currentIndex < 0) return null
        return if (step < 0) {
            zhAudioItems
                .take(currentIndex)
                .lastOrNull { it.speakerName == current.speakerName }
        } else {
            zhAudioItems
                .drop(currentIndex + 1)
                .firstOrNull { it.speakerName == current.speakerName }
        }
    }

    /**
     * Events that arrive after switching to another source are ignored. Authentication triggers
     * the first segment request.
     */
    internal fun handleSocketEvent(event: TtsSocketEvent) {
        if (playbackSource != TtsPlaybackSource.Realtime) {
            TtsDebugLog.d("ignore stale realtime socket event=${event.javaClass.simpleName} source=$playbackSource")
            return
        }
        when (event) {
            TtsSocketEvent.Opened -> status = TtsStatus.Connecting
            TtsSocketEvent.Handshaking -> status = TtsStatus.Handshaking
            TtsSocketEvent.Authing -> status = TtsStatus.Authing
            TtsSocketEvent.Authenticated -> {
                TtsDebugLog.d("socket authenticated, send first segment")
                status = TtsStatus.Streaming
                sendCurrentSegment()
            }
            is TtsSocketEvent.Control -> handleControlPayload(event.payload)
            is TtsSocketEvent.Audio -> {
                // Chunks arriving with no open sentence, meaning before sentence_start or after
                // sentence_end, are dropped.
                currentReceivingSentence?.chunks?.add(event.bytes)
                TtsDebugLog.audio("audio chunk bytes=${event.bytes.size} currentReq=${currentReceivingSentence?.reqID.orEmpty()} chunkCount=${currentReceivingSentence?.chunks?.size ?: 0}")
            }
            is TtsSocketEvent.Failure -> {
                // After all text is generated and nothing is outstanding, the socket ending is
                // expected. Clearing socketClient stops maybeRequestNextSegment from trying to
                // send.
                if (shouldKeepRealtimePlaybackAfterSocketEnd()) {
                    TtsDebugLog.d("ignore socket failure after generation finished: ${event.message}")
                    socketClient = null
                } else {
                    scheduleRetryOrFail(event.message)
                }
            }
            is TtsSocketEvent.Closed -> {
                if (shouldKeepRealtimePlaybackAfterSocketEnd()) {
                    TtsDebugLog.d("ignore socket close after generation finished code=${event.code} reason=${event.reason}")
                    socketClient = null
                } else if (status.isActive()) {
                    scheduleRetryOrFail("socket closed")
                }
            }
        }
    }

    /**
     * Sentence audio is assembled here. Each sentence_start opens a TtsSentenceAudio and maps
     * article text to paragraphs. sentence_end queues it when it has audio. "done" ends the
     * request and either advances the segment or finishes the chapter.
     */
    private fun handleControlPayload(payload: Map<String, Any?>) {
        TtsDebugLog.d("control payload type=${payload["type"]} keys=${payload.keys.joinToString(",")}")
        when (payload["type"] as? String) {
            "started" -> status = TtsStatus.Streaming
            "sentence_start" -> {
                val reqID = payload["req_id"] as? String ?: activeReqId
                // Only a Double value is read and truncated to an integer. A missing or
                // other-typed value gives 0.
                val sentenceSeq = (payload["sentence_seq"] as? Double)?.toInt() ?: 0
                // readable_text is preferred over sentence_text. With neither, the text is empty
                // and the highlight falls back to the segment's first paragraph.
                val sentencePayloadText = payload["readable_text"] as? String
                    ?: payload["sentence_text"] as? String
                    ?: ""
                val purpose = activeRequestPurpose
                val paragraphRange = if (purpose == TtsRequestPurpose.ArticleSegment) {
                    locateSentenceParagraphRange(sentencePayloadText)
                } else {
                    null
                }
                currentSentenceText = sentencePayloadText
                currentReceivingSentence = TtsSentenceAudio(
                    reqID = reqID,
                    sentenceSeq = sentenceSeq,
                    sentenceText = sentencePayloadText,
                    segmentIndex = currentSegmentIndex.coerceAtLeast(0),
                    paragraphDPRange = paragraphRange,
                    purpose = purpose
                )
                TtsDebugLog.hl("sentence_start seq=$sentenceSeq textLen=${sentencePayloadText.length} segment=$currentSegmentIndex purpose=$purpose paragraphRange=$paragraphRange")
            }
            "sentence_end" -> {
                val sentence = currentReceivingSentence
                // Sentences whose chunks total zero bytes are discarded rather than queued.
                if (sentence != null && sentence.chunks.sumOf { it.size } > 0) {
                    if (sentence.purpose == TtsRequestPurpose.AutoNextAnnouncement) {
                        autoNextAnnouncementAudioQueued = true
                    }
                    audioPlayer?.enqueue(sentence)
                }
                currentReceivingSentence = null
            }
            "done" -> {
                // The announcement finished generating, so generation counts as done and the
                // fallback job is scheduled. Navigation itself waits for playback or the fallback.
                if (activeRequestPurpose == TtsRequestPurpose.AutoNextAnnouncement) {
                    activeReqId = ""
                    isSegmentRequestInFlight = false
                    generationFinished = true
                    autoNextAnnouncementQueued = true
                    activeRequestPurpose = TtsRequestPurpose.ArticleSegment
                    status = TtsStatus.Finished
                    updatePanelMessage("即将播放下一章")
                    scheduleAutoNextFallback()
                    return
                }
                activeReqId = ""
                isSegmentRequestInFlight = false
                // A completed segment proves the connection works, so the retry budget starts
                // over.
                retryAttemptCount = 0
                currentSegmentIndex += 1
                if (currentSegmentIndex >= totalSegmentCount) {
                    generationFinished = true
                    status = TtsStatus.Finished
                    val article = currentArticle
                    val nextId = article?.nextArticleId ?: 0
                    val handler = onAutoNextRequested
                    // When the final segment finishes, the announcement is sent immediately on the
                    // still-open socket so it queues right behind the chapter audio. If sending
                    // fails, isAutoNextInFlight is cleared so completion of playback can try
                    // again.
                    if (playbackSource == TtsPlaybackSource.Realtime && handler != null && nextId > 0 && !isAutoNextInFlight) {
                        isAutoNextInFlight = true
                        val title = article?.nextArticleTitle.orEmpty().ifBlank { "下一章" }
                        if (sendAutoNextAnnouncement("当前章节已结束，即将播放下一章《$title》")) {
                            updatePanelMessage("本章音频生成完成，即将播放下一章")
                        } else {
                            isAutoNextInFlight = false
                            TtsDebugLog.d("auto-next announcement send failed at final done, wait playback completion")
                            updatePanelMessage("本章音频生成完成，等待播放结束")
                        }
                    } else {
                        updatePanelMessage("本章音频生成完成，等待播放结束")
                    }
                } else {
                    // More segments remain. Whether one is sent now depends on the queue level.
                    maybeRequestNextSegment()
                }
            }
            "cancelled" -> stop()
            "error" -> {
                val message = payload["message"] as? String ?: "听书服务出错"
                // Service errors while chapter text is still being generated resume from the
                // current position with queued audio kept. Errors during the announcement, or
                // after generation, fail outright.
                if (activeRequestPurpose == TtsRequestPurpose.ArticleSegment && !generationFinished) {
                    scheduleBreakpointRetryOrFail("service error: $message", preserveQueuedAudio = true)
                } else {
                    cleanupAfterRealtimeFailure()
                    failWithMessage(message)
                }
            }
        }
    }

    /**
     * No-op while a request is outstanding or generation is done. An index past the last segment
     * marks generation finished. A failed send goes through the resumable retry.
     */
    private fun sendCurrentSegment() {
        if (isSegmentRequestInFlight || generationFinished) return
        val segmentation = latestSegmentation ?: return
        val segment = segmentation.segments.getOrNull(currentSegmentIndex) ?: run {
            generationFinished = true
            status = TtsStatus.Finished
            return
        }
        val voiceID = activeVoiceID.ifBlank { selectedVoiceID }
        if (voiceID.isBlank()) {
            failWithMessage("暂无可用音色")
            return
        }
        activeReqId = "req_${System.currentTimeMillis()}_${(1000..9999).random()}"
        currentSentenceText = segment.take(80)
        TtsDebugLog.d("send segment index=$currentSegmentIndex/$totalSegmentCount reqId=$activeReqId textLen=${segment.length} voice=$voiceID")
        // With no socket, this counts as a failed send.
        val sent = socketClient?.sendStart(activeReqId, segment, voiceID, speechRate.toInt(), pitch.toInt()) ?: false
        if (sent) {
            isSegmentRequestInFlight = true
        } else {
            scheduleBreakpointRetryOrFail("send start failed", preserveQueuedAudio = true)
        }
    }

    /**
     * Example: with 12 items left in the queue the request is held, and with 10 or fewer the
     * current segment is sent. Paused state, an outstanding request, finished generation or a
     * missing socket all block it.
     */
    private fun maybeRequestNextSegment() {
        if (status is TtsStatus.Paused || isSegmentRequestInFlight || generationFinished || socketClient == null) return
        if (currentSegmentIndex >= totalSegmentCount) {
            generationFinished = true
            status = TtsStatus.Finished
            return
        }
        val remaining = audioPlayer?.remainingPlayableCount() ?: 0
        if (remaining <= LOW_WATER_QUEUE_SIZE) {
            TtsDebugLog.d("low-water request next segment remaining=$remaining index=$currentSegmentIndex/$totalSegmentCount")
            sendCurrentSegment()
        } else {
            TtsDebugLog.d("low-water hold remaining=$remaining threshold=10 index=$currentSegmentIndex/$totalSegmentCount")
        }
    }

    /**
     * Maps a spoken sentence to the paragraph indexes of the current segment through successive
     * stages: an exact match in the compacted concatenation, a loose match, whole-paragraph
     * containment, a fuzzy probe score, then the next paragraph after the last one found. Each
     * result is remembered for the next call.
     */
    private fun locateSentenceParagraphRange(sentenceText: String): IntRange? {
        val paragraphIndexes = latestSegmentation?.segmentParagraphIndexes?.getOrNull(currentSegmentIndex).orEmpty()
        if (paragraphIndexes.isEmpty()) return null
        val sentence = sentenceText.compactForMatch()
        // An empty sentence highlights the segment's first paragraph.
        if (sentence.isBlank()) return paragraphIndexes.first()..paragraphIndexes.first()

        val sourceParagraphs = latestSegmentation?.sourceParagraphs.orEmpty()
        val compactParagraphs = latestCompactSourceParagraphs
        // Each paragraph's character span within the concatenation is recorded. For example,
        // paragraphs 5 = "abc" and 6 = "defg" map to 0..2 and 3..6. A sentence "cde" found at 2..4
        // overlaps both and gives 5..6.
        val compactSegmentMap = mutableListOf<Pair<Int, IntRange>>()
        val compactSegmentBuilder = StringBuilder()
        for (dpIndex in paragraphIndexes) {
            val paragraph = compactParagraphs.getOrNull(dpIndex) ?: sourceParagraphs.getOrNull(dpIndex).orEmpty().compactForMatch()
            if (paragraph.isBlank()) continue
            val start = compactSegmentBuilder.length
            compactSegmentBuilder.append(paragraph)
            // coerceAtLeast guards the range end, though blank paragraphs are skipped before they
            // are appended.
            compactSegmentMap.add(dpIndex to (start..(compactSegmentBuilder.length - 1).coerceAtLeast(start)))
        }
        val compactSegment = compactSegmentBuilder.toString()
        val joinedMatchStart = compactSegment.indexOf(sentence)
        if (joinedMatchStart >= 0) {
            val joinedMatchEnd = joinedMatchStart + sentence.length - 1
            val matchedIndexes = compactSegmentMap
                .filter { (_, paragraphRange) ->
                    paragraphRange.first <= joinedMatchEnd && paragraphRange.last >= joinedMatchStart
                }
                .map { it.first }
            val matchedRange = safeHighlightRange(matchedIndexes)
            if (matchedRange != null) {
                TtsDebugLog.hl("sentence paragraph matched joined segment=$currentSegmentIndex range=$matchedRange sentenceStart=$joinedMatchStart sentenceLen=${sentence.length}")
                return rememberHighlightRange(matchedRange)
            }
        }

        // The same concatenation match is repeated on the loosened forms of the sentence and
        // paragraphs, which can succeed when compaction alone left differences.
        val looseSentence = sentenceText.looseForHighlightMatch()
        if (looseSentence.isNotBlank()) {
            val looseSegmentMap = mutableListOf<Pair<Int, IntRange>>()
            val looseSegmentBuilder = StringBuilder()
            for (dpIndex in paragraphIndexes) {
                val paragraph = sourceParagraphs.getOrNull(dpIndex).orEmpty().looseForHighlightMatch()
                if (paragraph.isBlank()) continue
                val start = looseSegmentBuilder.length
                looseSegmentBuilder.append(paragraph)
                looseSegmentMap.add(dpIndex to (start..(looseSegmentBuilder.length - 1).coerceAtLeast(start)))
            }
            val looseSegment = looseSegmentBuilder.toString()
            val looseMatchStart = looseSegment.indexOf(looseSentence)
            if (looseMatchStart >= 0) {
                val looseMatchEnd = looseMatchStart + looseSentence.length - 1
                val matchedIndexes = looseSegmentMap
                    .filter { (_, paragraphRange) ->
                        paragraphRange.first <= looseMatchEnd && paragraphRange.last >= looseMatchStart
                    }
                    .map { it.first }
                val matchedRange = safeHighlightRange(matchedIndexes)
                if (matchedRange != null) {
                    TtsDebugLog.hl("sentence paragraph matched loose segment=$currentSegmentIndex range=$matchedRange sentenceStart=$looseMatchStart sentenceLen=${looseSentence.length}")
                    return rememberHighlightRange(matchedRange)
                }
            }
        }

        // Covered means the sentence contains the whole paragraph. Partial means the paragraph
        // contains the sentence. Covered matches take precedence.
        val coveredIndexes = mutableListOf<Int>()
        val partialIndexes = mutableListOf<Int>()
        for (dpIndex in paragraphIndexes) {
            val paragraph = compactParagraphs.getOrNull(dpIndex) ?: sourceParagraphs.getOrNull(dpIndex).orEmpty().compactForMatch()
            if (paragraph.isBlank()) continue
            if (sentence.contains(paragraph)) {
                coveredIndexes.add(dpIndex)
            } else if (paragraph.contains(sentence)) {
                partialIndexes.add(dpIndex)
            }
        }

        if (coveredIndexes.isNotEmpty()) {
            // When the covered span exceeds the limit it clamps to its first paragraph, so the
            // segment-first fallback after ?: is reached only for an empty list, which the check
            // above excludes.
            val range = safeHighlightRange(coveredIndexes) ?: paragraphIndexes.first().let { it..it }
            TtsDebugLog.hl("sentence paragraph matched covered segment=$currentSegmentIndex range=$range covered=${coveredIndexes.joinToString(",")} sentenceHash=${TtsDebugLog.shortHash(sentence.toByteArray(Charsets.UTF_8))}")
            return rememberHighlightRange(range)
        }

        if (partialIndexes.isNotEmpty()) {
            val range = safeHighlightRange(partialIndexes) ?: paragraphIndexes.first().let { it..it }
            TtsDebugLog.hl("sentence paragraph matched partial segment=$currentSegmentIndex range=$range partial=${partialIndexes.joinToString(",")} sentenceHash=${TtsDebugLog.shortHash(sentence.toByteArray(Charsets.UTF_8))}")
            return rememberHighlightRange(range)
        }

        // The loose sentence is passed even when blank. findFuzzyParagraph returns null for
        // anything shorter than 6 characters.
        val fuzzyRange = findFuzzyParagraph(paragraphIndexes, looseSentence)
        if (fuzzyRange != null) {
            TtsDebugLog.hl("sentence paragraph matched fuzzy segment=$currentSegmentIndex range=$fuzzyRange sentenceLen=${sentenceText.length}")
            return rememberHighlightRange(fuzzyRange)
        }

        val fallback = sequentialFallbackParagraph(paragraphIndexes)
        val fallbackRange = fallback..fallback
        TtsDebugLog.hl("sentence paragraph match fallback segment=$currentSegmentIndex fallback=$fallbackRange segmentParagraphs=${paragraphIndexes.first()}..${paragraphIndexes.last()} sentenceLen=${sentenceText.length}")
        return rememberHighlightRange(fallbackRange)
    }

    /**
     * Scores each paragraph and keeps those at 0.42 or above. Among them it picks the highest
     * score. Ties go to paragraphs at or after the last located one, then to the lowest index.
     */
    private fun findFuzzyParagraph(paragraphIndexes: List<Int>, looseSentence: String): IntRange? {
        if (looseSentence.length < 6) return null
        val sourceParagraphs = latestSegmentation?.sourceParagraphs.orEmpty()
        // Paragraphs before the last located one are sorted after those at or after it.
        val orderedIndexes = paragraphIndexes.sortedWith(
            compareBy<Int> { if (lastLocatedParagraphDPIndex >= 0 && it < lastLocatedParagraphDPIndex) 1 else 0 }
                .thenBy { it }
        )
        val probes = buildHighlightProbes(looseSentence)

        return orderedIndexes
            .mapNotNull { dpIndex ->
                val paragraph = sourceParagraphs.getOrNull(dpIndex).orEmpty().looseForHighlightMatch()
                if (paragraph.isBlank()) return@mapNotNull null
                val score = fuzzyHighlightScore(paragraph, looseSentence, probes)
                if (score < 0.42f) null else dpIndex to score
            }
            .maxWithOrNull(
                compareBy<Pair<Int, Float>> { it.second }
                    .thenByDescending { if (lastLocatedParagraphDPIndex >= 0 && it.first < lastLocatedParagraphDPIndex) 1 else 0 }
                    .thenByDescending { it.first }
            )
            ?.let { (dpIndex, _) -> dpIndex..dpIndex }
    }

    /**
     * Takes start, middle and end slices of lengths 18, 12 and 8 that fit. For a 20-character text
     * the starts are 0, 1, 2 for 18; 0, 4, 8 for 12; and 0, 6, 12 for 8. Texts shorter than 8 use
     * the whole text as the only probe.
     */
    private fun buildHighlightProbes(text: String): List<String> {
        val probeLengths = listOf(18, 12, 8).filter { it <= text.length }
        if (probeLengths.isEmpty()) return listOf(text)
        return probeLengths.flatMap { length ->
            listOf(0, ((text.length - length) / 2).coerceAtLeast(0), text.length - length)
                .distinct()
                .map { start -> text.substring(start, start + length) }
        }.distinct()
    }

    /**
     * Full containment scores 1, and a paragraph of at least 6 characters inside the sentence
     * scores 0.9. Otherwise the score is the longest matching probe over the sentence length
     * capped at 36. For example, 12 / 30 = 0.4 is rejected, while 18 / 50 uses 18 / 36 = 0.5.
     */
    private fun fuzzyHighlightScore(paragraph: String, sentence: String, probes: List<String>): Float {
        if (paragraph.contains(sentence)) return 1f
        if (sentence.contains(paragraph) && paragraph.length >= 6) return 0.9f
        val matchedProbeLength = probes
            .filter { probe -> paragraph.contains(probe) }
            .maxOfOrNull { it.length }
            ?: 0
        if (matchedProbeLength <= 0) return 0f
        val denominator = sentence.length.coerceAtMost(36).coerceAtLeast(1)
        return matchedProbeLength.toFloat() / denominator.toFloat()
    }

    /**
     * Picks the first segment paragraph at or after the last located one, which keeps the
     * highlight moving forward. Otherwise it picks the segment's first paragraph.
     */
    private fun sequentialFallbackParagraph(paragraphIndexes: List<Int>): Int {
        val lastIndex = lastLocatedParagraphDPIndex
        if (lastIndex >= 0) {
            val nextIndex = paragraphIndexes.firstOrNull { it >= lastIndex }
            if (nextIndex != null) return nextIndex
        }
        return paragraphIndexes.first()
    }

    /**
     * Records the range's last paragraph so later fallbacks continue from there.
     */
    private fun rememberHighlightRange(range: IntRange): IntRange {
        lastLocatedParagraphDPIndex = range.last
        return range
    }

    /**
     * Duplicates are removed and indexes sorted first. A span of at most 6 paragraphs is kept
     * whole, including any gaps between matches.
     */
    private fun safeHighlightRange(matchedIndexes: List<Int>): IntRange? {
        if (matchedIndexes.isEmpty()) return null
        val ordered = matchedIndexes.distinct().sorted()
        val first = ordered.first()
        val last = ordered.last()
        if (last - first + 1 <= MAX_HIGHLIGHT_PARAGRAPH_SPAN) return first..last
        TtsDebugLog.hl("sentence paragraph match too broad first=$first last=$last count=${ordered.size}; clamping to first paragraph")
        return first..first
    }

    /**
     * A null context is a no-op. apply() writes asynchronously, and all three settings are saved
     * together whichever one changed.
     */
    internal fun persist(context: Context?) {
        val ctx = context?.applicationContext ?: return
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SELECTED_VOICE_ID, selectedVoiceID)
            .putFloat(KEY_SPEECH_RATE, speechRate)
            .putFloat(KEY_PITCH, pitch)
            .apply()
    }

}

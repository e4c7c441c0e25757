/*
 * Keeps one app-wide, size-limited list of post change events that any caller can add to and any
 * screen can observe. emit stamps each event with the next id from nextId and appends it to the
 * list in _events. Collectors of events receive the whole retained list on every change, not just
 * the newest entry.
 */
package com.example.hutaoappv1.ui.screens

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object BookCirclePostSyncStore {
    /**
     * At 120 events, each further emit drops the oldest, so a collector that lags may never see
     * it.
     */
    private const val MAX_EVENTS = 120

    /**
     * Ids start at 1 and rise by one per emit, even across threads, unlike list positions, which
     * shift once trimming starts.
     */
    private val nextId = AtomicLong(1L)
    private val _events = MutableStateFlow<List<BookCirclePostSyncEvent>>(emptyList())
    val events: StateFlow<List<BookCirclePostSyncEvent>> = _events.asStateFlow()

    fun emit(
        postId: Long,
        title: String? = null,
        contentText: String? = null,
        coverUrl: String? = null,
        tagNames: List<String>? = null,
        updatedTime: String? = null,
        likeCount: Int? = null,
        isLiked: Boolean? = null,
        collectCount: Int? = null,
        isCollected: Boolean? = null,
        isTop: Boolean? = null,
        isEssence: Boolean? = null,
        isHidden: Boolean? = null,
        moderationStatus: Int? = null,
        replyCountDelta: Int = 0,
        isDeleted: Boolean? = null
    ) {
        // The id is taken before update because update may rerun its lambda under contention,
        // which would otherwise use up extra ids.
        val event = BookCirclePostSyncEvent(
            id = nextId.getAndIncrement(),
            postId = postId,
            title = title,
            contentText = contentText,
            coverUrl = coverUrl,
            tagNames = tagNames,
            updatedTime = updatedTime,
            likeCount = likeCount,
            isLiked = isLiked,
            collectCount = collectCount,
            isCollected = isCollected,
            isTop = isTop,
            isEssence = isEssence,
            isHidden = isHidden,
            moderationStatus = moderationStatus,
            replyCountDelta = replyCountDelta,
            isDeleted = isDeleted
        )
        // 只保留最近 MAX_EVENTS 条事件
        _events.update { current -> (current + event).takeLast(MAX_EVENTS) }
    }
}

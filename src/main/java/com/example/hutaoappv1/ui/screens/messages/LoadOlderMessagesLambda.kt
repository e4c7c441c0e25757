/*
 * Loads older chat history while keeping the viewport visually still. It records the first visible
 * item and its offset. If more rows are stored locally than are shown, it widens the shown message
 * window; otherwise it fetches older messages from the repository. If neither gives more, it flags
 * exhaustion and shows a hint; otherwise it scrolls past the newly prepended items.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.hutaoappv1.im.data.local.ImMessageEntity
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.delay

internal class LoadOlderMessagesLambda(
    private val listState: LazyListState,
    private val repository: ImRepository,
    private val chatId: String,
    private val messageEntities: State<List<ImMessageEntity>>,
    private val localMessageCount: State<Int>,
    private val olderMessagesExhausted: MutableState<Boolean>,
    private val operationHint: MutableState<String>,
    private val programmaticScrolling: MutableState<Boolean>
) {
    suspend fun execute() {
        val beforeLayout = listState.layoutInfo
        // With no visible item, the anchor falls back to index 0 and offset 0.
        val anchor = beforeLayout.visibleItemsInfo.firstOrNull()
        val beforeTotal = beforeLayout.totalItemsCount
        val beforeAnchorIndex = anchor?.index ?: 0
        val beforeAnchorOffset = anchor?.offset ?: 0
        val hasMoreOlder = if (messageEntities.value.size < localMessageCount.value) {
            repository.expandMessageWindow(chatId)
            true
        } else {
            val loadedOlder = repository.loadOlderMessages(chatId)
            if (loadedOlder) {
                // After a fetch, the new local row count is passed as the minimum window size, so
                // the fetched rows can appear in the list.
                val rescueCount = repository.countLocalMessages(chatId)
                repository.ensureMessageWindowAtLeast(chatId, rescueCount)
            }
            loadedOlder
        }
        if (!hasMoreOlder) {
            olderMessagesExhausted.value = true
            operationHint.value = "没有更早消息了"
            return
        }
        delay(50)
        val afterLayout = listState.layoutInfo
        // With 20 items before and 35 after, this gives 15, so anchor index 3 becomes 18 and keeps
        // its offset.
        val insertedountBefore = (afterLayout.totalItemsCount - beforeTotal).coerceAtLeast(0)
        if (insertedountBefore > 0) {
            // Keep the previously visible item in place after older items are prepended.
            programmaticScrolling.value = true
            try {
                listState.scrollToItem(
                    index = beforeAnchorIndex + insertedountBefore,
                    scrollOffset = beforeAnchorOffset
                )
            } finally {
                programmaticScrolling.value = false
            }
        }
    }
}

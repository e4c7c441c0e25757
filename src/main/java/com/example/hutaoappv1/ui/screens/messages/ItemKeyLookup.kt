/*
 * Bridges index-based lazy-list keys to a key function over sessions.
 */
package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.im.data.local.ImSessionEntity

/** 按下标取出条目，再交给 [key] 计算 LazyColumn 的条目键。 */
internal class ForwardTargetLazyItemKey(
    private val key: (ImSessionEntity) -> Any,
    private val targetsList: List<ImSessionEntity>
) : (Int) -> Any {
    /**
     * Keys come from the session rather than the index, so rows keep their state when the list
     * reorders.
     */
    override fun invoke(index: Int): Any = key(targetsList[index])
}

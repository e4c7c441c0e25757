/*
 * Makes one history item the single revealed row by storing its articleId in shared state, and
 * vibrates only when the revealed row actually changes.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

// 将该项设为当前展开的项
internal class RevealClick(private val item: ReadHistoryItem, private val haptic: HapticFeedback, private val revealedArticleIdState: MutableIntState) : () -> Unit {
    override fun invoke() {
        // 如果该项目的 articleId 和当前展开的 articleId 不同, 就触发震动效果
        if (revealedArticleIdState.intValue != item.articleId) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // 然后设置当前展开的 articleId 为该项目的 articleId
        revealedArticleIdState.intValue = item.articleId
    }
}

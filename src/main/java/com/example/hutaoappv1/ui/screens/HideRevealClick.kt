package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableIntState

// 收起该项的展开状态
internal class HideRevealClick(private val item: ReadHistoryItem, private val revealedArticleIdState: MutableIntState) : () -> Unit {
    /**
     * Only the currently revealed row may clear the state; a stale hide from another row must not
     * collapse it. -1 means none revealed.
     */
    override fun invoke() {
        // 如果该项目 articleId 和当前展开的 articleId 相同, 就设为 -1, 表示没有展开的项
        if (revealedArticleIdState.intValue == item.articleId) revealedArticleIdState.intValue = -1
    }
}

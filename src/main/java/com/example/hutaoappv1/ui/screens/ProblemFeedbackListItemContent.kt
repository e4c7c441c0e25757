/*
 * Adds one ProblemFeedbackListCard per item to a lazy list, and each card's click opens that
 * item's detail.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember

internal fun LazyListScope.problemFeedbackListItemContent(
    items: List<ProblemFeedbackListItem>,
    onNavigateToDetail: (ProblemFeedbackListItem) -> Unit,
) {
    items(items) { item ->
        val onClick = remember(onNavigateToDetail, item) { { onNavigateToDetail(item) } }
        ProblemFeedbackListCard(item, onClick)
    }
}

/*
 * Renders one row of the post-card picker list. It looks up the candidate by index and builds a
 * remembered click handler that sends an insert payload and then closes the picker. It then draws
 * the source row, followed by a divider in the theme's divider colour.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.hutaoappv1.ui.theme.HutaoAppColors

internal class BbsPostCardItemsContentLambda(
    private val items: List<BbsPostCardCandidate>,
    private val onInsert: (BbsPostCardInsertPayload) -> Unit,
    private val onDismiss: () -> Unit,
    private val colors: HutaoAppColors
) {

    @Composable
    fun invokeItem(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // Click handler is cached until the callbacks or the item change
        val onClick = remember(onInsert, item, onDismiss) {
            {
                onInsert(
                    BbsPostCardInsertPayload(
                        postId = item.postId,
                        title = item.title.ifBlank { "帖子 #${item.postId}" },
                        coverUrl = item.coverUrl,
                    ),
                )
                // Dismiss runs only after the insert callback returns.
                onDismiss()
            }
        }
        BbsPostCardSourceRow(
            item,
            onClick
        )
        HorizontalDivider(
            color = colors.divider
        )
    }

}

/*
 * Renders one row of a lazy list of feedback messages: it looks up the message at the row index
 * and draws it with the shared media preview controller.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DetailItemsContent(
    private val items: List<ProblemFeedbackMessage>,
    private val mediaPreviewController: BbsMediaPreviewController
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must fall within items, or the lookup throws.
        val message = items[index]
        ProblemFeedbackMessageItem(
            message = message,
            mediaPreviewController = mediaPreviewController
        )
    }
}

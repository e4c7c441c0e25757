/*
 * Renders one share-target row for a lazy list. The entry at index i is cast to a target and shown
 * with a remembered click action that may select it. A divider in the theme's color follows the
 * row.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.hutaoappv1.ui.theme.HutaoAppColors

private class MessagesNovelShareItemContent(
    private val items: List<Any>,
    private val context: Context,
    private val selectedTarget: MutableState<MessagesNovelShareTargetUi?>,
    private val colors: HutaoAppColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // This cast throws if items holds anything other than share targets.
        val item = items[i] as MessagesNovelShareTargetUi
        // Keyed on item, context and state, so a new action is built only when one of them
        // changes.
        val itemAction = remember(item, context, selectedTarget) {
            SelectShareTargetAction(item, context, selectedTarget)
        }
        NovelShareTargetRow(
            ui = item,
            onClick = itemAction,
        )
        HorizontalDivider(color = colors.divider)
    }
}

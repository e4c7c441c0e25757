/*
 * Renders one bookshelf entry for a lazy-list index as a list row plus a divider, driven by
 * Compose state that the caller owns. Edit mode, the selected key set and the display settings are
 * read during composition, so replacing any of them recomposes the row. Navigation hands the book
 * id, article id and title to the caller's callback.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.example.hutaoappv1.ui.theme.HutaoAppColors

/** items(..., key, contentType) 负载 lambda 编译生成的匿名类，对应 `{ ... }` 单项负载 */
internal class BookshelfItemContent(
    private val items: List<*>,
    private val haptic: HapticFeedback,
    private val navigateWithLocalOverride: (bookId: Int, articleId: Int, bookTitle: String) -> Unit,
    private val colors: HutaoAppColors,
    private val isEditModeState: MutableState<Boolean>,
    private val selectedKeysState: MutableState<Set<String>>,
    private val displaySettingsState: MutableState<BookshelfDisplaySettings>,
    private val longPressItemState: MutableState<BookshelfItem?>,
    private val showLongPressMenuState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry must be a BookshelfItem, or the cast throws.
        val item = items[index] as BookshelfItem
        val isEditMode by isEditModeState
        val isSelected = item.uniqueKey in selectedKeysState.value
        val settings by displaySettingsState
        // onClick toggles the item's uniqueKey. With {a} selected, clicking a gives {} and
        // clicking b gives {a, b}, and each toggle plays a haptic tick.
        BookshelfListRow(
            item = item,
            isEditMode = isEditMode,
            isSelected = isSelected,
            displaySettings = settings,
            onClick = {
                selectedKeysState.value = if (item.uniqueKey in selectedKeysState.value)
                    selectedKeysState.value - item.uniqueKey
                else
                    selectedKeysState.value + item.uniqueKey
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            },
            onNavigate = {
                navigateWithLocalOverride(item.bookId, item.articleId, item.bookTitle)
            },
            onLongPress = {
                if (!isEditMode) {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // Outside edit mode, a long press stores the pressed item first and then
                    // raises the menu flag.
                    longPressItemState.value = item
                    showLongPressMenuState.value = true
                }
            },
        )
        // The start inset follows edit mode: 96dp while editing and 80dp otherwise.
        HorizontalDivider(
            modifier = Modifier.padding(start = if (isEditMode) 96.dp else 80.dp),
            thickness = 0.5.dp,
            color = colors.divider,
        )
    }
}

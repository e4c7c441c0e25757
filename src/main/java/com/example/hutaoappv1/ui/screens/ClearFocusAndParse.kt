/*
 * Wraps a click action as a no-argument function that clears keyboard focus and then asks the
 * parse view model to parse the captured item.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.ui.focus.FocusManager

import com.example.hutaoappv1.data.model.UnifiedSearchItem

/**
 * 清除焦点并解析
 */
class ClearFocusAndParse(
    private val focusManager: FocusManager,
    private val parseViewModel: ParseViewModel,
    private val item: UnifiedSearchItem,
) : () -> Unit {
    override fun invoke() {
        // Runs before parsing, so focus is already released when parsing starts.
        focusManager.clearFocus()
        parseViewModel.parseSourceItem(item)
    }
}

/*
 * Adapts a Boolean callback into a call to setShowArticleTitle. It passes along the three
 * MutableState objects it holds, together with the new checked value, so that function can update
 * the shared states.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

private class BookshelfSettingsDialogShowArticleTitle(
    private val showArticleTitle: MutableState<Boolean>,
    private val showBookTitle: MutableState<Boolean>,
    private val primaryText: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        setShowArticleTitle(
            showArticleTitle,
            showBookTitle,
            primaryText,
            checked
        )
    }
}

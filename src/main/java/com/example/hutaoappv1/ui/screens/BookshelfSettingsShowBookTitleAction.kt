/*
 * Adapts bookshelfSettingsDialogSetShowBookTitle to a (Boolean) -> Unit callback. It holds the
 * three state objects that function needs and passes each new value through to it.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

/** BookshelfSettingsDialog 中对 setShowBookTitle 的函数引用编译生成的匿名类 */
internal class BookshelfSettingsShowBookTitleAction(
    private val showBookTitleState: MutableState<Boolean>,
    private val showArticleTitleState: MutableState<Boolean>,
    private val primaryTextState: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        bookshelfSettingsDialogSetShowBookTitle(showBookTitleState, showArticleTitleState, primaryTextState, value)
    }
}

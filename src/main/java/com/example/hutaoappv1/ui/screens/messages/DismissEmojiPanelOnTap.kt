/*
 * Installs a tap listener on the pointer input scope. Each tap clears focus, hides the soft
 * keyboard and closes the emoji panel.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

/** 点击会话区域时关闭输入焦点和表情面板。 */
internal suspend fun PointerInputScope.dismissEmojiPanelOnTap(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    showEmojiPanel: MutableState<Boolean>,
) {
    // This call keeps listening until its coroutine is cancelled. force = true clears focus even
    // when the focused element would hold it, and a null keyboard controller skips hiding.
    detectTapGestures(onTap = {
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
        showEmojiPanel.value = false
    })
}

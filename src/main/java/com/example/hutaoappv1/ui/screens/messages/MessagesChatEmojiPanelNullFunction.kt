/*
 * A stateless singleton lambda that returns null for every argument.
 */
package com.example.hutaoappv1.ui.screens.messages

internal object MessagesChatEmojiPanelNullFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}

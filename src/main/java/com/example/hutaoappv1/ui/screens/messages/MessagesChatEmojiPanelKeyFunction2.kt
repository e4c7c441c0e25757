/*
 * Resolves a grid index to its item's key by calling key(items[index]).
 */
package com.example.hutaoappv1.ui.screens.messages

internal class MessagesChatEmojiPanelKeyFunction2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}

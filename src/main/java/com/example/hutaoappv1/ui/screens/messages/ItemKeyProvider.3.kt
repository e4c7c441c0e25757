/*
 * Maps a list index to its item's key via the given lambda.
 */
package com.example.hutaoappv1.ui.screens.messages

class NullableItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

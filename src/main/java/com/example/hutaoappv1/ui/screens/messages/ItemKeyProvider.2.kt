/*
 * Maps a list index to the key computed from the item at that index. Out-of-range indexes throw.
 */
package com.example.hutaoappv1.ui.screens.messages

private class ItemKeyProviderOfAny(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Turns an item-based key function into an index-based one by looking up items[index].
 */
package com.example.hutaoappv1.ui.reader_v3.tts

private class VoiceLibraryItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

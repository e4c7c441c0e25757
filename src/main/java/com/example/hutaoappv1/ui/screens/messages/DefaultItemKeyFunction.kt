/*
 * Turns a per-item key lambda into an index-based key lookup over items.
 */
package com.example.hutaoappv1.ui.screens.messages

class DefaultItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

/*
 * Turns a per-item key function into one that takes a grid index, via items[index].
 */
package com.example.hutaoappv1.ui.screens

// Generated class for item key
private class NullableItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

package com.example.hutaoappv1.ui.screens

import kotlin.jvm.internal.Lambda

// Resolves the key of the item at the given index.
class MessageKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {

    /**
     * The index must be within the bounds of items. The key function receives the item, not its
     * position.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

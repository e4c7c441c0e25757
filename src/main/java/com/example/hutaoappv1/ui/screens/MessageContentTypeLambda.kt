package com.example.hutaoappv1.ui.screens

import kotlin.jvm.internal.Lambda

// Resolves the content type of the item at the given index.
class MessageContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {

    /**
     * The index must be within the bounds of items; contentType is applied to the item itself.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

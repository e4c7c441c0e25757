/*
 * Builds an item key by passing an index and the item stored there to `$key`.
 */
package com.example.hutaoappv1.ui.screens

import kotlin.jvm.internal.Lambda

internal class `IndexedItemsKeyLambda`(
    private val `$key`: (Int, Any?) -> Any?,
    private val `$items`: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return `$key`(index, `$items`[index])
    }
}

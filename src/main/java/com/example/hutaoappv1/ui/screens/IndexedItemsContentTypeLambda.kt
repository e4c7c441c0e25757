/*
 * Returns a null content type for every index, after reading the item at that index from `$items`.
 */
package com.example.hutaoappv1.ui.screens

import kotlin.jvm.internal.Lambda

internal class `IndexedItemsContentTypeLambda`(
    private val `$items`: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        `$items`[index]
        return null
    }
}

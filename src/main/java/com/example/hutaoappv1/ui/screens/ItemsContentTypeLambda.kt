/*
 * Maps an index to a content type by applying `$contentType` to the item at that index.
 */
package com.example.hutaoappv1.ui.screens

import kotlin.jvm.internal.Lambda

internal class `ItemsContentTypeLambda`(
    private val `$contentType`: (Any?) -> Any?,
    private val `$items`: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return `$contentType`(`$items`[index])
    }
}

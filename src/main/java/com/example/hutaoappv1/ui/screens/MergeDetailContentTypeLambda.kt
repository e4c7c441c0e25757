package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.im.repository.ImMergeDetailItem
import kotlin.jvm.internal.Lambda

// Resolves the content type of the merge detail item at the given index.
class MergeDetailContentTypeLambda(
    private val contentType: (ImMergeDetailItem) -> Any?,
    private val items: List<ImMergeDetailItem>,
) : Lambda<Any?>(1), (Int) -> Any? {

    /**
     * The index must be within the bounds of items; an out-of-range index throws rather than
     * returning null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

package com.example.hutaoappv1.ui.screens

import kotlin.jvm.internal.Lambda

// Default content type: every item has none.
object NullContentTypeLambda : Lambda<Nothing?>(1), (Any?) -> Nothing? {

    /**
     * Returning null for every item puts all items in a single content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

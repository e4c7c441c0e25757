package com.example.hutaoappv1.ui.reader.comment

// Ignores its argument and always returns null
object CommentSectionNullLambda : (Any?) -> Nothing? {
    /**
     * Returns null for any input, including null, so it can serve wherever an optional per-item
     * value is absent.
     */
    override fun invoke(p1: Any?): Nothing? = null
}

package com.example.hutaoappv1.ui.reader.comment

// Ignores its argument and always returns null
object ReplyBottomSheetNullLambda : (Any?) -> Nothing? {
    /**
     * Always null regardless of argument, so the caller gets no per-item value.
     */
    override fun invoke(p1: Any?): Nothing? = null
}

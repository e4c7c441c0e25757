package com.example.hutaoappv1.ui.screens

// Default content type for lazy list items: none.
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Always null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

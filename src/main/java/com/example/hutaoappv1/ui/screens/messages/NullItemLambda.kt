package com.example.hutaoappv1.ui.screens.messages

// Default content type for lazy list items: always null.
private object NullItemLambda : (Any) -> Nothing? {
    /**
     * Returning null places every item under one shared content type.
     */
    override fun invoke(item: Any): Nothing? = null
}

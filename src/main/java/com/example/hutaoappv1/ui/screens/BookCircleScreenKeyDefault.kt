package com.example.hutaoappv1.ui.screens

// Default content type for post items: every item maps to null.
internal object BookCircleScreenKeyDefault : (Any?) -> Void? {
    /**
     * Returns null for any item, so every post shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

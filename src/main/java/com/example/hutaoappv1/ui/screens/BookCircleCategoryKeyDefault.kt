package com.example.hutaoappv1.ui.screens

// Default content type for category items: every item maps to null.
internal object BookCircleCategoryKeyDefault : (Any?) -> Void? {
    /**
     * Returns null for any item, so every item shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

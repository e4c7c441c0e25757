package com.example.hutaoappv1.ui.screens.messages

// Default content type for list items: none.
object NullContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}

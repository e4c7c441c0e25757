package com.example.hutaoappv1.ui.screens

/** Default content type for lazy list items: always null. */
object NullItemLambda : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}

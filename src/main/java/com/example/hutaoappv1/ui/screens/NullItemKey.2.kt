package com.example.hutaoappv1.ui.screens

/**
 * Returning null as key lets the lazy list use index-based keys.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

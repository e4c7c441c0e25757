package com.example.hutaoappv1.ui.screens

/**
 * Returns null for every item, so no item gets a distinct key.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

package com.example.hutaoappv1.ui.screens

/**
 * Always returns null, so items get no explicit key.
 */
private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}

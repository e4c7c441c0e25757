package com.example.hutaoappv1.ui.screens

/**
 * Returns null for every item, so the list falls back to position-based keys.
 */
private object NullItemKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}

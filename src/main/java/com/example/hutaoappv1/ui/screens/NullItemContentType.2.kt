package com.example.hutaoappv1.ui.screens

/**
 * Returns null for every item, so all items share one content type.
 */
private object NullItemContentType : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}

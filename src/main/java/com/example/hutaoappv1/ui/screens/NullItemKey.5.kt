package com.example.hutaoappv1.ui.screens

/**
 * Always yields null, so each item gets no explicit key or content type of its own.
 */
internal object NullItemKey : Function1<Any, Nothing?> {
    override fun invoke(it: Any): Nothing? = null
}

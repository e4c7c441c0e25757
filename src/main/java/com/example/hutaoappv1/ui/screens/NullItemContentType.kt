/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.example.hutaoappv1.ui.screens

internal object NullItemContentType : Function1<Any, Nothing?> {
    override fun invoke(it: Any): Nothing? = null
}

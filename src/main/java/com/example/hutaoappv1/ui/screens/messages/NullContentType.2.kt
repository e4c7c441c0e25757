/*
 * Function object that ignores its argument and always returns null.
 */
package com.example.hutaoappv1.ui.screens.messages

internal class NullContentTypeFunction() : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}

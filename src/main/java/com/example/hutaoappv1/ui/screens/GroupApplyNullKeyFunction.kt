/*
 * A one-argument function that ignores its argument and always returns null.
 */
package com.example.hutaoappv1.ui.screens

class GroupApplyNullKeyFunction : Function1<Any?, Any?> {
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(item: Any?): Any? = null
}

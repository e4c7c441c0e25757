/*
 * Key function that returns null for any item passed in.
 */
package com.example.hutaoappv1.ui.screens.messages

internal object NestedGridKeyDefault : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}

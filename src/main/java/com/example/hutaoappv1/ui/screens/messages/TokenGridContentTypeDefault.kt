/*
 * Content-type function that returns null for any item it receives.
 */
package com.example.hutaoappv1.ui.screens.messages

internal object TokenGridContentTypeDefault : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}

/*
 * Key function that returns null whatever item it receives.
 */
package com.example.hutaoappv1.ui.screens.messages

internal object EmojiGridKeyDefault : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}

/*
 * A key function that returns null for any item it receives.
 */
package com.example.hutaoappv1.ui.screens

object SubReplyNoKey : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}

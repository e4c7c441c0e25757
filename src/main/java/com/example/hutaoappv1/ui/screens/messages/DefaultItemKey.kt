/*
 * Supplies a key function that maps every item to null.
 */
package com.example.hutaoappv1.ui.screens.messages

object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}

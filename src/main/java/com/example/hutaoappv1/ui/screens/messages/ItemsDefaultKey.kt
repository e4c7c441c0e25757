/*
 * A key function that ignores its item and always returns null.
 */
package com.example.hutaoappv1.ui.screens.messages

object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

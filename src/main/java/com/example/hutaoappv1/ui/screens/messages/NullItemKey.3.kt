/*
 * Key function that ignores its argument and returns null for every value.
 */
package com.example.hutaoappv1.ui.screens.messages

private object NullItemKeyOfAny : (Any) -> Any? {
    override fun invoke(value: Any): Any? = null
}

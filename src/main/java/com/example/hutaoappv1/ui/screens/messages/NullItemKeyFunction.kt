/*
 * Key function that returns null for any argument it receives.
 */
package com.example.hutaoappv1.ui.screens.messages

private object NullItemKeyFunction : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}

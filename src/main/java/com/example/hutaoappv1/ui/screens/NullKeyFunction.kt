/*
 * Shared function that ignores its argument and always returns null.
 */
package com.example.hutaoappv1.ui.screens

private object NullKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

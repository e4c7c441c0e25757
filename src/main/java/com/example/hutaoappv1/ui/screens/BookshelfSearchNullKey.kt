/*
 * Key function that ignores its item and always returns null.
 */
package com.example.hutaoappv1.ui.screens

private data object BookshelfSearchNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

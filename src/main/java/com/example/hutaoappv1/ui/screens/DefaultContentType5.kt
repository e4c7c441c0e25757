/*
 * Function object that returns null as the content type for any list item.
 */
package com.example.hutaoappv1.ui.screens

internal object DefaultContentType5 : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}

/*
 * Gives every item the same content type, null, so any row can be reused for any other.
 */
package com.example.hutaoappv1.ui.screens

object BookCirclePostNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

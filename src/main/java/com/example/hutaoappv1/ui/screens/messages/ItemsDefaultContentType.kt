/*
 * Default content-type function that gives null for every item.
 */
package com.example.hutaoappv1.ui.screens.messages

private object ItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

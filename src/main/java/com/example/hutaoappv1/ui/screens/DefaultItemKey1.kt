/*
 * Function object that gives every item a null key, whatever the item is.
 */
package com.example.hutaoappv1.ui.screens

internal object DefaultItemKey1 : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}

/*
 * Supplies a key function that ignores its argument and always returns null.
 */
package com.example.hutaoappv1.ui.screens

internal object BbsPublishCategoryDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

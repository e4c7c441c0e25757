/*
 * Key function that ignores its argument and always returns null.
 */
package com.example.hutaoappv1.ui.screens

internal object BbsPostCardItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}

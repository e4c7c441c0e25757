/*
 * Key function that ignores its argument and always returns null.
 */
package com.example.hutaoappv1.ui.screens

private object BbsGrowthNullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

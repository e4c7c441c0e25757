/*
 * A key function that ignores its argument and always returns null.
 */
package com.example.hutaoappv1.ui.v2.profile

private object ReadingHistoryDefaultKey : (Any?) -> Nothing? {
    override fun invoke(itemKey: Any?) = null
}

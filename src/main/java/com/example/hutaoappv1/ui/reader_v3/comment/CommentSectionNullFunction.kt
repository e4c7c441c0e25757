/*
 * Function object that accepts any value and always returns null.
 */
package com.example.hutaoappv1.ui.reader_v3.comment

internal object CommentSectionNullFunction : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}

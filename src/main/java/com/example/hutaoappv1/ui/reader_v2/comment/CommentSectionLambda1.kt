/*
 * Singleton function that ignores its argument and always returns null.
 */
package com.example.hutaoappv1.ui.reader_v2.comment

object CommentSectionLambda1 : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }

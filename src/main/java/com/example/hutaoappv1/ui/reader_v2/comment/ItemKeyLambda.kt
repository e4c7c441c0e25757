/*
 * Maps a list index to the key computed for that list item.
 */
package com.example.hutaoappv1.ui.reader_v2.comment

class ItemKeyLambda(private val key: (CommentItem) -> Any?, private val items: List<CommentItem>) : (Int) -> Any? { override fun invoke(index: Int): Any? { val item = items[index]; return key(item) } }

/*
 * Maps a list index to the content type of the item at that index.
 */
package com.example.hutaoappv1.ui.reader_v2.comment

class ItemContentTypeLambda(private val contentType: (CommentItem) -> Any?, private val items: List<CommentItem>) : (Int) -> Any? { override fun invoke(index: Int): Any? { val item = items[index]; return contentType(item) } }

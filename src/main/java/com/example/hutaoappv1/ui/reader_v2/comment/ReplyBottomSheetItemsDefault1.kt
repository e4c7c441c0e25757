/*
 * Returns null for every comment item, whatever its content.
 */
package com.example.hutaoappv1.ui.reader_v2.comment

object ReplyBottomSheetItemsDefault1 : (CommentItem) -> Nothing? { override fun invoke(item: CommentItem): Nothing? = null }

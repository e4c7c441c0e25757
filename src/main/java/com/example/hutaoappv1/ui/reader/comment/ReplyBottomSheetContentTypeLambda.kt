package com.example.hutaoappv1.ui.reader.comment

// Maps an item index to the content type of the item at that index
class ReplyBottomSheetContentTypeLambda(
    private val contentType: (CommentItem) -> Any?,
    private val items: List<CommentItem>
) : (Int) -> Any? {
    /**
     * The index must be within items; the content type itself may be null.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}

package com.example.hutaoappv1.ui.reader.comment

// Maps an item index to the key of the item at that index
class ReplyBottomSheetKeyLambda(
    private val key: (CommentItem) -> Any,
    private val items: List<CommentItem>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if the index is outside items.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}

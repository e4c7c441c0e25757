package com.example.hutaoappv1.ui.reader_v3

// Default content type for group list items: none.
class ReaderBookshelfGroupItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null

    companion object {
        /**
         * Shared stateless instance, reachable from Java as a static field.
         */
        @JvmField
        val INSTANCE = ReaderBookshelfGroupItemsDefaultContentType()
    }
}

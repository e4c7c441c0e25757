package com.example.hutaoappv1.ui.screens.messages

// Default key selector: every item gets no explicit key.
internal object AlbumItemsDefaultKey : (Any?) -> Any? {
    /**
     * Returning null leaves Compose to key each item by its position.
     */
    override fun invoke(item: Any?): Any? = null
}

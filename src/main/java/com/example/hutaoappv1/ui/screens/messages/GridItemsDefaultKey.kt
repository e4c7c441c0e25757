package com.example.hutaoappv1.ui.screens.messages

// Default key selector: every item gets no explicit key.
internal object GridItemsDefaultKey : (Any?) -> Any? {
    /**
     * Returning null leaves Compose to key each grid cell by its position.
     */
    override fun invoke(item: Any?): Any? = null
}

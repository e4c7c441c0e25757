package com.example.hutaoappv1.ui.screens

// Default contentType for the publish screen's items() list.
private object BbsPublishItemsDefault1 : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items in the list share one content type.
     */
    override fun invoke(item: Any?) = null
}

package com.example.hutaoappv1.ui.screens

// Default content type for lazy items: null for every item.
private object BbsModerationScreenItemsDefault9 : Function1<Any?, Void?> {
    /**
     * Returns null whatever the item, so every row shares one content type.
     */
    override fun invoke(item: Any?): Void? = null
}

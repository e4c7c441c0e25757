package com.example.hutaoappv1.ui.screens

// Default content type for lazy items: null for every item.
private object GovernanceActionChipItems1 : Function1<Any?, Void?> {
    /**
     * Returns null whatever the item, so all chips share one content type.
     */
    override fun invoke(item: Any?): Void? = null
}

package com.example.hutaoappv1.ui.screens

// Default content type: the same (null) for every item.
object BbsMyCollectsDefaultKey : (Any?) -> Nothing? {
    /**
     * A null content type puts every row in one reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}

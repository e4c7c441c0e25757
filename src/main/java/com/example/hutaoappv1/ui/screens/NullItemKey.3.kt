package com.example.hutaoappv1.ui.screens

/**
 * 空项键函数
 */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Always returns null, so items get no explicit key.
     */
    override fun invoke(p1: Any?): Nothing? = null
}

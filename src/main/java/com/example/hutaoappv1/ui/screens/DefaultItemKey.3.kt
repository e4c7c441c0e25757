package com.example.hutaoappv1.ui.screens

// items() 的默认内容类型: 始终返回 null

object DefaultItemKeyOfAny : (Any) -> Any? {
    /**
     * Returning null gives every item the same content type, so all rows share one reuse pool.
     */
    override fun invoke(item: Any): Any? = null
}

package com.example.hutaoappv1.ui.screens

/** items() 默认的 contentType = { null } 编译生成的匿名类 */
internal object ItemsDefaultKey : Function1<Any?, Any?> {
    /**
     * Returning null for every item gives no explicit key, so rows fall back to position-based
     * keys.
     */
    override fun invoke(item: Any?): Any? = null
}

package com.example.hutaoappv1.ui.screens

/** items() 默认的 contentType = { null } 编译生成的匿名类 */
internal object ItemsDefaultContentType : Function1<Any?, Any?> {
    /**
     * Every item gets the same null type, so all rows share one reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}

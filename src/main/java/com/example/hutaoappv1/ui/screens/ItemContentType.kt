/*
 * Adapts a per-item content-type function to the index-based lookup that lazy lists take.
 */
package com.example.hutaoappv1.ui.screens

/**
 * 内容类型键函数
 */
class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

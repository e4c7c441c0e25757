/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.example.hutaoappv1.ui.screens

// 按索引取出项目并计算其内容类型

class ItemContentTypeLookupOfAny(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * A content-type lookup that returns null for every index, so all items share one type.
 */
package com.example.hutaoappv1.ui.screens

/**
 * 索引 null 内容类型
 */
class IndexedNullContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

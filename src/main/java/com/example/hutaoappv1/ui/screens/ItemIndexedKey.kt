/*
 * Adapts a key function of index and item into a lookup by index alone.
 */
package com.example.hutaoappv1.ui.screens

/**
 * 索引键函数
 */
class ItemIndexedKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}

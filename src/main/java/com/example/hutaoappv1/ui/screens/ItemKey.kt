/*
 * Turns an item-based key function into a key lookup by list position.
 */
package com.example.hutaoappv1.ui.screens

/**
 * 项键函数（按位置索引）
 */
class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.example.hutaoappv1.ui.screens

// 按索引取出项目并计算其键

class ItemKeyLookupOfAny(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

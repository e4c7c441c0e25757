/*
 * Turns a per-item key function into an index-based one by applying it to items[index].
 */
package com.example.hutaoappv1.ui.screens

/**
 * LazyColumn/LazyGrid 的 Key 生成 Lambda
 */
private class MediaBrowserIndexedKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

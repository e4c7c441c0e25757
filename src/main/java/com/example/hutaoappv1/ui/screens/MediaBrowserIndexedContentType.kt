/*
 * Adapts a per-item contentType function to the index-based form lazy lists take, by applying it
 * to items[index].
 */
package com.example.hutaoappv1.ui.screens

/**
 * LazyColumn/LazyGrid 的 ContentType 生成 Lambda
 */
private class MediaBrowserIndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

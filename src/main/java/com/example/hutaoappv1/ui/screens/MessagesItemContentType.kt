/*
 * Lets a lazy list ask for content type by index alone, looking up the item on each call.
 */
package com.example.hutaoappv1.ui.screens

// 按索引取出列表项，再交给 contentType 函数生成内容类型
private class MessagesItemContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

package com.example.hutaoappv1.ui.screens

// 按索引取出列表项，再交给 key 函数生成 item 键
private class MessagesItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Index must be within items; an out-of-range index throws instead of yielding a key.
        return key(items[index])
    }
}

package com.example.hutaoappv1.ui.screens.messages

/**
 * 搜索列表 items 的默认 contentType：任意条目都返回 null
 */
internal object MessagesSearchNoKey: (Any?) -> Nothing? {
    /**
     * Returns null for any item, so all search rows share one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}

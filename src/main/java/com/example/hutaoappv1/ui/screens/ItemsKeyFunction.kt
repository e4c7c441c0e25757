/*
 * Turns a lazy-list index into an item key by calling key(items[index]).
 */
package com.example.hutaoappv1.ui.screens

/** items(key = ...) 中按索引取项再调用 key 的包装，编译生成的匿名类 */
internal class ItemsKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

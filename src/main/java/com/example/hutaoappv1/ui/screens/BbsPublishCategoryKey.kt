/*
 * Adapts an item-level key function into an index-based key lookup over the category list.
 */
package com.example.hutaoappv1.ui.screens

private class BbsPublishCategoryKey(
    private val key: (Any?) -> Any,
    private val items: List<PublishCategoryItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

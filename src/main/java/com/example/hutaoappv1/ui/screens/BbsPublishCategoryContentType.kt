/*
 * Adapts an item-level content-type function into an index-based lookup over the category list.
 */
package com.example.hutaoappv1.ui.screens

private class BbsPublishCategoryContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<PublishCategoryItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

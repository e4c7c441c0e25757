/*
 * Index-to-item adapter for content type: it looks up items[index] and passes that entry to
 * contentType.
 */
package com.example.hutaoappv1.ui.screens

private class ItemContentTypeLambdaAlt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}

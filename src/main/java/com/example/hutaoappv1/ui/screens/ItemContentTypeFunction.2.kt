package com.example.hutaoappv1.ui.screens

private class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Index must be within items; otherwise List.get throws.
     */
    override fun invoke(number: Int): Any? = contentType(items[number])
}

package com.example.hutaoappv1.ui.screens

private class BookCircleItemTypeLambda(
    private val items: List<Any>,
) : (Int) -> Any? {
    // Reads the item, but every entry has the same (null) content type.
    override fun invoke(index: Int): Any? = items[index].let { null }
}

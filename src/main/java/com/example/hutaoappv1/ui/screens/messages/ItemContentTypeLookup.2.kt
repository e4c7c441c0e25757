package com.example.hutaoappv1.ui.screens.messages

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<SearchUserRowItem>
) : (Int) -> Any? {
    /**
     * Maps a list index to the content type computed from that row.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

package com.example.hutaoappv1.ui.screens.messages

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<SearchUserRowItem>
) : (Int) -> Any? {
    /**
     * Maps a list index to the key computed from that row.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

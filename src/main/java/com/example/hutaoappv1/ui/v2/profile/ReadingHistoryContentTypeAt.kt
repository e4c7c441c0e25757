/*
 * Turns a per-item content-type function into a lookup by position in a fixed list.
 */
package com.example.hutaoappv1.ui.v2.profile

private class ReadingHistoryContentTypeAt(
    private val contentType: (ReadHistoryV2Item) -> Any?,
    private val items: List<ReadHistoryV2Item>
) : (Int) -> Any? {
    /**
     * An index outside the list throws, as List.get does.
     */
    fun contentTypeAt(index: Int): Any? = contentType(items[index])

    override fun invoke(index: Int): Any? = contentTypeAt(index)
}

/*
 * Wraps a per-item key function so that a key can be looked up by list index.
 */
package com.example.hutaoappv1.ui.v2.profile

private class ReadingHistoryKeyAt(
    private val key: (ReadHistoryV2Item) -> Any?,
    private val items: List<ReadHistoryV2Item>
) : (Int) -> Any? {
    /**
     * Indexes outside items throw rather than returning null.
     */
    fun keyAt(index: Int): Any? = key(items[index])

    override fun invoke(index: Int): Any? = keyAt(index)
}

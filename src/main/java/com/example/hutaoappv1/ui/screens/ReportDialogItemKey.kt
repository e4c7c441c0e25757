/*
 * Maps an index to a lazy-list key by passing that report option pair to key.
 */
package com.example.hutaoappv1.ui.screens

class ReportDialogItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Pair<Int, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

/*
 * Maps an index to a content type by passing the report option pair at that index to contentType.
 */
package com.example.hutaoappv1.ui.screens

class ReportDialogItemContentType(
    private val contentType: (Pair<Int, String>) -> Any?,
    private val items: List<Pair<Int, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

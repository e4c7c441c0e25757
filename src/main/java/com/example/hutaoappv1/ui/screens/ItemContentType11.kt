/*
 * Looks up the report at an index and returns the lambda's content type for it; an index outside
 * items throws.
 */
package com.example.hutaoappv1.ui.screens

internal class ItemContentType11(private val contentType: (item: ModerationReportItem) -> Any?, private val items: List<ModerationReportItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val it = items[index]
        return contentType(it)
    }
}

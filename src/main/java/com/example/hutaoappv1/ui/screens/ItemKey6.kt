/*
 * Looks up the report at an index and returns the non-null key the lambda gives it.
 */
package com.example.hutaoappv1.ui.screens

internal class ItemKey6(private val key: (item: ModerationReportItem) -> Any, private val items: List<ModerationReportItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        val it = items[index]
        return key(it)
    }
}

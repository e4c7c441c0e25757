/*
 * Turns a per-item content-type function into a per-index one for a lazy list of feedback list
 * items, using items[index].
 */
package com.example.hutaoappv1.ui.screens

private class ListItemsContentTypeAdapter(
    private val contentType: kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Any?>,
    private val items: List<com.example.hutaoappv1.ui.screens.ProblemFeedbackListItem>
) : kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

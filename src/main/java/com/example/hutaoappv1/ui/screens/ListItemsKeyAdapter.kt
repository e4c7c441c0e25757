/*
 * Maps a list index to a key by passing the feedback list item at that index to the supplied key
 * function.
 */
package com.example.hutaoappv1.ui.screens

private class ListItemsKeyAdapter(
    private val key: kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Any>,
    private val items: List<com.example.hutaoappv1.ui.screens.ProblemFeedbackListItem>
) : kotlin.jvm.functions.Function1<Int, Any> {
    override fun invoke(index: Int): kotlin.Any {
        return key(items[index])
    }
}

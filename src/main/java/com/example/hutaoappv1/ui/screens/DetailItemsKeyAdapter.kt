/*
 * Maps a list index to a key by passing the feedback message at that index to the supplied key
 * function.
 */
package com.example.hutaoappv1.ui.screens

internal class DetailItemsKeyAdapter(
    private val key: kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Any>,
    private val items: List<com.example.hutaoappv1.ui.screens.ProblemFeedbackMessage>
) : kotlin.jvm.functions.Function1<Int, Any> {
    override fun invoke(index: Int): kotlin.Any {
        return key(items[index])
    }
}

/*
 * Click handler that opens a feedback's detail by passing the captured item's feedbackId to the
 * navigation callback.
 */
package com.example.hutaoappv1.ui.screens

private class OpenFeedbackDetail(
    private val onNavigateToDetail: kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit>,
    private val item: ProblemFeedbackListItem
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        onNavigateToDetail(item.feedbackId)
    }
}

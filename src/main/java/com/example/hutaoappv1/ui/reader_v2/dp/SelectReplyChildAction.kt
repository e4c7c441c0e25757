/*
 * A click handler that selects the given reply through vm.selectReplyChild.
 */
package com.example.hutaoappv1.ui.reader_v2.dp

internal class SelectReplyChildAction(
    private val vm: DpViewModel,
    private val reply: DpItem
) : () -> Unit {
    override fun invoke() {
        vm.selectReplyChild(reply)
    }
}

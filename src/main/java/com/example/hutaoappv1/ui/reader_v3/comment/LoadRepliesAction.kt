/*
 * Callable inside a coroutine scope; invoking it runs the view model's loadReplies.
 */
package com.example.hutaoappv1.ui.reader_v3.comment

import kotlinx.coroutines.CoroutineScope

internal class LoadRepliesAction(private val vm: CommentViewModel) {
    suspend operator fun CoroutineScope.invoke() {
        vm.loadReplies()
    }
}

/*
 * Delegates a reload by calling loadReplies on the given view model.
 */
package com.example.hutaoappv1.ui.reader_v2.dp

internal fun reloadReplies(vm: DpViewModel) {
    vm.loadReplies()
}

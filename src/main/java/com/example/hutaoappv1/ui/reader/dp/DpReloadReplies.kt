/*
 * Hands a reload request straight to the view model's loadReplies call.
 */
package com.example.hutaoappv1.ui.reader.dp

fun reloadReplies(vm: DpViewModel) {
    vm.loadReplies()
}

/*
 * Hands a reload request straight to the view model's loadDps call.
 */
package com.example.hutaoappv1.ui.reader.dp

fun reloadDps(vm: DpViewModel) {
    vm.loadDps()
}

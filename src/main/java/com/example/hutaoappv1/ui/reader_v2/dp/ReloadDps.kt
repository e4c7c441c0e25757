/*
 * Delegates a reload by calling loadDps on the given view model.
 */
package com.example.hutaoappv1.ui.reader_v2.dp

internal fun reloadDps(vm: DpViewModel) {
    vm.loadDps()
}

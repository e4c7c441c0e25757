/*
 * Wraps vm.loadDps() in a suspend lambda with a CoroutineScope receiver.
 */
package com.example.hutaoappv1.ui.reader_v3.dp

import kotlinx.coroutines.CoroutineScope

fun DpSheetLoadDps(vm: DpViewModel): suspend CoroutineScope.() -> Unit = {vm.loadDps()
        }

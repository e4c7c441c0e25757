package com.example.hutaoappv1.ui.reader_v3.dp

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block run in a coroutine scope that loads the top-level list through the view model.
 */
class DpSheetLoadDps(private val vm: DpViewModel) : suspend CoroutineScope.() -> Unit by {vm.loadDps()
        }

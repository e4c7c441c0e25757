/*
 * Bridges a flow of integer direction signals to a PageCurlState, turning every collected value
 * into exactly one page move.
 */
package com.example.hutaoappv1.ui.reader_v2

import eu.belrabex.pagecurl.page.PageCurlState

import kotlinx.coroutines.flow.FlowCollector

/**
 * 收集翻页方向：正数调用 next()，否则调用 prev()。
 */
private class CurlPageCollector(
    private val curlState: PageCurlState
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value > 0) curlState.next() else curlState.prev()
    }
}

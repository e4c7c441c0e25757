/*
 * Turns each emitted direction into one curl step: positive values go forward, while zero and
 * negative values go back.
 */
package com.example.hutaoappv1.ui.reader_v3

import eu.belrabex.pagecurl.page.PageCurlState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 根据收到的方向值驱动 PageCurlState：大于 0 翻到下一页，否则翻到上一页。
 */
internal class PageCurlCollector(
    private val curlState: PageCurlState
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value > 0) {
            curlState.next()
        } else {
            curlState.prev()
        }
    }
}

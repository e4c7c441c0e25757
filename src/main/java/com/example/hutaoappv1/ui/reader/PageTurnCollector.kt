package com.example.hutaoappv1.ui.reader

import eu.belrabex.pagecurl.page.PageCurlState

import kotlinx.coroutines.flow.FlowCollector

/**
 * A small helper collector that drives curl page turns from
 * emitted directions.
 *
 * Positive emission turns to the next page.
 * Non-positive emission turns to the previous page.
 */
class PageTurnCollector(
    private val curlState: PageCurlState
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Zero falls into the previous-page branch, so emitters must send a positive value to go
        // forward.
        if (value > 0) {
            // Positive direction: turn toward the next page.
            curlState.next()
        } else {
            // Non-positive direction: turn toward the previous page.
            curlState.prev()
        }
    }
}

/*
 * A suspending wrapper that calls the given load-more callback once, on the calling coroutine.
 */
package com.example.hutaoappv1.ui.v2.home

suspend fun runLoadMore(
    onLoadMore: () -> Unit
) {
    onLoadMore()
}

/*
 * Wraps fetchReaderBookshelfGroups as a suspend function value that takes a coroutine scope and
 * ignores it.
 */
package com.example.hutaoappv1.ui.reader_v3

import kotlinx.coroutines.CoroutineScope

private class ReaderBookshelfGroupsFetcher : suspend (CoroutineScope) -> List<ReaderBookshelfGroup> {
    override suspend fun invoke(scope: CoroutineScope): List<ReaderBookshelfGroup> = fetchReaderBookshelfGroups()
}

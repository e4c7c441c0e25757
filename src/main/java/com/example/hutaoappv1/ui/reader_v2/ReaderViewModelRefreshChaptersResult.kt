/*
 * Fetches the chapter refresh result for the view model's current book.
 */
package com.example.hutaoappv1.ui.reader_v2

suspend fun ReaderViewModel.refreshChaptersResult(): Pair<String, Int>? =
    fetchRefreshChapters(currentBookId)

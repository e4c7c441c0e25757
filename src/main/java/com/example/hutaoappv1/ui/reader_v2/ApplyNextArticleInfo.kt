/*
 * Copies the previous and next chapter flags, IDs and titles from a NextArticleResult onto the
 * view model, field by field, with no checks.
 */
package com.example.hutaoappv1.ui.reader_v2

private fun ReaderViewModel.applyNextArticleInfo(result: ReaderViewModel.NextArticleResult) {
        hasPrevChapter = result.hasPrev
        hasNextChapter = result.hasNext
        prevArticleId = result.prevId
        nextArticleId = result.nextId
        prevArticleTitle = result.prevTitle
        nextArticleTitle = result.nextTitle
    }

/*
 * Copies every previous and next chapter field of a NextArticleResult into the view model's
 * matching state, with no checks.
 */
package com.example.hutaoappv1.ui.reader_v3

/** 将 loadNextArticleInfo 的结果写入前后章节状态 */
internal fun ReaderViewModel.applyNextArticleInfo(result: ReaderViewModel.NextArticleResult) {
    hasPrevChapter = result.hasPrev
    hasNextChapter = result.hasNext
    prevArticleId = result.prevId
    nextArticleId = result.nextId
    prevArticleTitle = result.prevTitle
    nextArticleTitle = result.nextTitle
}

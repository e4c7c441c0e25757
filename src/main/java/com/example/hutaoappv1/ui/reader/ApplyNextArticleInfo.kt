/*
 * Copies the previous/next flags, ids and titles from a NextArticleResult onto the ViewModel's
 * chapter-navigation fields, overwriting each one.
 */
package com.example.hutaoappv1.ui.reader

/** Applies a NextArticleResult to the ViewModel's chapter-navigation state. */
internal fun applyNextArticleInfo(vm: ReaderViewModel, result: ReaderViewModel.NextArticleResult) {
    vm.hasPrevChapter = result.hasPrev
    vm.hasNextChapter = result.hasNext
    vm.prevArticleId = result.prevId
    vm.nextArticleId = result.nextId
    vm.prevArticleTitle = result.prevTitle
    vm.nextArticleTitle = result.nextTitle
}

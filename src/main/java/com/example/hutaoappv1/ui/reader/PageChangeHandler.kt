package com.example.hutaoappv1.ui.reader

import androidx.compose.runtime.MutableIntState

import com.example.hutaoappv1.tts.ReaderTtsController

import eu.belrabex.pagecurl.page.PageCurlState

/**
 * Resolves page change events when the user turns pages in the
 * page-curl reader.
 *
 * Handles:
 * - Normal page change within chapter: syncing the new page to the view model
 * - Page change to an empty page: snapping back or recording the boundary
 * - Chapter transition: already arrived at the boundary, swiping further triggers the jump
 */
suspend fun handlePagerPageChange(
    libIndex: Int,
    viewModel: ReaderViewModel,
    curlState: PageCurlState,
    nextChapterLibIndex: MutableIntState
) {
    // The curl state counts pages in its own index space; compare and fetch only in pager indices.
    val newPage = libToPager(libIndex)
    if (viewModel.currentPage == newPage) return
    
    val data = viewModel.getPageContent(newPage)
    
    // A missing page and a page with empty text both count as blank.
    if (data == null || data.text.isEmpty()) {
        // Blank/empty page detected.
        val isBackward = newPage < viewModel.currentPage

        if (isBackward) {
            // Target lies before the current page: show the hint and
            // snap back to the current page.
            viewModel.showBoundaryHint(true)
            // Snapping back with the same index space conversion keeps the curl view on the page
            // the view model still considers current.
            curlState.snapTo(pagerToLib(viewModel.currentPage))
        } else if (viewModel.hasNextChapter && viewModel.nextArticleId > 0) {
            // At boundary and dragged FORWARD past boundary.
            if (nextChapterLibIndex.intValue >= 0 && libIndex > nextChapterLibIndex.intValue) {
                // Without a positive book id there is nothing to navigate within, so the forward
                // swipe does nothing.
                val currentBookId = viewModel.bookInfo?.bookId ?: 0
                if (currentBookId > 0) {
                    viewModel.navigateToChapter(currentBookId, viewModel.nextArticleId)
                }
            } else {
                // First time reaching boundary.
                // Record the index, but do NOT jump.
                nextChapterLibIndex.intValue = libIndex
            }
        } else {
            // No next chapter to move to: clear the boundary hint and
            // snap back to the current page.
            viewModel.showBoundaryHint(false)
            curlState.snapTo(pagerToLib(viewModel.currentPage))
        }
    } else {
        // Valid page content exists, update normally.
        // Suppress follow-mode for manual user page turns via simulation gesture.
        ReaderTtsController.suppressAutoFollow("simulation_page_turn")
        // Clear the recorded boundary index so that subsequent swipes
        // don't re-trigger navigation.
        nextChapterLibIndex.intValue = -1
        // Sync the curl page position to the ViewModel
        // and drive the per-page side-effects.
        viewModel.currentPage = newPage
        viewModel.onPageChanged(newPage)
    }
}

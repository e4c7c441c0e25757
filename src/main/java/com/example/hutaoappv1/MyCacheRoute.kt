/*
 * Composes the offline-cache screen; back pops it, and choosing a chapter pushes ReaderRoute above
 * it.
 */
package com.example.hutaoappv1

import androidx.compose.runtime.Composable
import com.example.hutaoappv1.ui.screens.MyCacheScreen

/** My offline cache: the permanently cached chapters (bookshelf issue). */
data object MyCacheRoute : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = MyCacheScreen(
        onBack = { nav.pop() },
        onNavigateToReader = { bookId, articleId, title -> nav.push(ReaderRoute(bookId, articleId, title)) },
    )
}

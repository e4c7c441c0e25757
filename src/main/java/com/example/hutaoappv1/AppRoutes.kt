package com.example.hutaoappv1

import androidx.compose.runtime.Composable

/*
 * The routes that one area's screens open in another's. Each area's issue replaces the placeholder
 * body of the routes it owns with its screen; an area's own routes stand beside its screens.
 */

/** The reader that ReaderVersionStore.version names (reader issues). */
data class ReaderRoute(val bookId: Int, val articleId: Int, val title: String) : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = TabPlaceholder(title)
}

/** A local text file in the reader (reader issues). */
data class LocalTextReaderRoute(val title: String, val uriString: String) : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = TabPlaceholder(title)
}

/** Book detail (home issue). */
data class BookDetailRoute(val bookId: Long) : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = TabPlaceholder("book $bookId")
}

/** The in-app browser (home issue). */
data class BrowserRoute(val url: String) : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = TabPlaceholder(url)
}

/** Log in (account issue). */
data object LoginRoute : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = TabPlaceholder("login")
}

/** Reading history (bookshelf issue). */
data object ReadHistoryRoute : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = com.example.hutaoappv1.ui.screens.ReadHistoryScreen(
        onBack = { nav.pop() },
        onNavigateToReader = { bookId, articleId, title -> nav.push(ReaderRoute(bookId, articleId, title)) }
    )
}

/** A chat (IM chat issue). */
data class ChatRoute(val sessionId: String) : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = TabPlaceholder(sessionId)
}

/** A user's IM profile (IM contacts issue). */
data class UserProfileRoute(val uid: String) : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = TabPlaceholder(uid)
}

/** A group's preview, to join it (IM contacts issue). */
data class GroupPreviewRoute(val groupId: String, val hash: String) : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = TabPlaceholder(groupId)
}

/** A book-circle post (BBS issue). */
data class PostDetailRoute(val postId: Long) : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = TabPlaceholder("post $postId")
}

/** The points marketplace (points issue). */
data object MarketplaceRoute : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = TabPlaceholder("marketplace")
}

/*
 * Declares the routes that one area's screens push to open another area's screen. Each is a data
 * class or object whose Content composes one screen and turns that screen's callbacks into
 * AppNavigator pushes and pops. Several routes collect a version or style store's StateFlow and
 * pick a screen variant on every recomposition, so a changed setting swaps the screen in place
 * while the stack stays as it is. Route arguments are data-class properties, so two pushes with
 * equal arguments build equal routes.
 */
package com.example.hutaoappv1

import androidx.compose.runtime.Composable
import com.example.hutaoappv1.ui.screens.ForgotPasswordRoute
import com.example.hutaoappv1.ui.screens.LoginScreen
import com.example.hutaoappv1.ui.screens.RegisterRoute
import com.example.hutaoappv1.ui.screens.BookCirclePostDetailScreen
import com.example.hutaoappv1.ui.screens.BookCirclePublishRoute
import com.example.hutaoappv1.ui.screens.BookCircleBookPostsRoute
import com.example.hutaoappv1.ui.screens.BbsUserProfileRoute
import com.example.hutaoappv1.ui.screens.messages.MessagesChatScreen
import com.example.hutaoappv1.ui.screens.messages.DirectChatSettingsRoute
import com.example.hutaoappv1.ui.screens.messages.GroupChatSettingsRoute
import com.example.hutaoappv1.ui.screens.messages.GroupInviteHandleRoute
import com.example.hutaoappv1.ui.screens.messages.MessagesGroupPreviewScreen
import com.example.hutaoappv1.ui.screens.messages.MessagesUserProfileScreen
import com.example.hutaoappv1.ui.screens.BookDetailScreen
import com.example.hutaoappv1.ui.screens.InternalBrowserScreen
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.hutaoappv1.ui.screens.PostDetailData
import com.example.hutaoappv1.ui.screens.messages.MessagesPostShareDraft
import com.example.hutaoappv1.ui.screens.messages.MessagesPostShareFlow
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.hutaoappv1.data.model.ReaderVersion
import com.example.hutaoappv1.data.model.ReaderVersionStore
import com.example.hutaoappv1.data.model.AppStyleVersion
import com.example.hutaoappv1.data.model.AppStyleVersionStore
import com.example.hutaoappv1.ui.v2.marketplace.MarketplaceV2RouteContent
import com.example.hutaoappv1.ui.screens.marketplace.MarketplaceClassicRouteContent
import com.example.hutaoappv1.ui.screens.VideoRewardRoute
import com.example.hutaoappv1.ui.v2.profile.VideoRewardV2Route

/*
 * The routes that one area's screens open in another's. Each area's issue replaces the placeholder
 * body of the routes it owns with its screen; an area's own routes stand beside its screens.
 */

/** The reader that ReaderVersionStore.version names (reader issues). */
data class ReaderRoute(val bookId: Int, val articleId: Int, val title: String) : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) {
        // Collected as Compose state, so a change of the stored reader version recomposes this
        // route and swaps the reader in place, without a new push.
        val version by ReaderVersionStore.version.collectAsState()
        // The switch point between the readers.
        when (version) {
            // key(bookId, articleId) makes another chapter a fresh composition, so the old
            // chapter's remembered state does not carry over. The ViewModel key holds only the
            // book and the version, so chapters of one book share a ViewModel while another book
            // or reader gets its own; bookId 7 gives reader_v1_7 whatever the chapter.
            ReaderVersion.LEGACY -> key(bookId, articleId) {
                com.example.hutaoappv1.ui.reader.ReadingScreen(
                    viewModel = viewModel(key = "reader_v1_$bookId"),
                    bookId = bookId,
                    articleId = articleId,
                    title = title,
                    onBack = { nav.pop() }
                )
            }
            ReaderVersion.V2 -> key(bookId, articleId) {
                // This reader gets the route's title as its sourceFileName.
                com.example.hutaoappv1.ui.reader_v2.ReadingScreen(
                    viewModel = viewModel(key = "reader_v2_$bookId"),
                    bookId = bookId,
                    articleId = articleId,
                    sourceFileName = title,
                    onBack = { nav.pop() }
                )
            }
            else -> key(bookId, articleId) {
                // Every version other than LEGACY and V2 lands on this reader.
                com.example.hutaoappv1.ui.reader_v3.ReadingScreen(
                    viewModel = viewModel(key = "reader_v3_$bookId"),
                    bookId = bookId,
                    articleId = articleId,
                    title = title,
                    onBack = { nav.pop() }
                )
            }
        }
    }
}

/** A local text file in the reader (reader issues). */
data class LocalTextReaderRoute(val title: String, val uriString: String) : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) {
        val version by ReaderVersionStore.version.collectAsState()
        // Unlike ReaderRoute, no key wrapper is used here; every branch closes by popping this
        // route.
        when (version) {
            ReaderVersion.LEGACY -> com.example.hutaoappv1.ui.reader.LocalTextReaderScreen(title = title, uriString = uriString, onBack = { nav.pop() })
            ReaderVersion.V2 -> com.example.hutaoappv1.ui.reader_v2.LocalTextReaderScreen(title = title, uriString = uriString, onBack = { nav.pop() })
            else -> com.example.hutaoappv1.ui.reader_v3.LocalTextReaderScreen(title = title, uriString = uriString, onBack = { nav.pop() })
        }
    }
}

/** Book detail (home issue). */
data class BookDetailRoute(val bookId: Long) : AppRoute {
    /**
     * The reader, login and book-posts routes are pushed above this one, so back from them returns
     * to the detail.
     */
    @Composable
    override fun Content(nav: AppNavigator) = BookDetailScreen(
        bookId = bookId,
        onBack = { nav.pop() },
        onNavigateToReader = { book, articleId, title -> nav.push(ReaderRoute(book, articleId, title)) },
        onNavigateToLogin = { nav.push(LoginRoute) },
        onNavigateToBookPosts = { id, title -> nav.push(BookCircleBookPostsRoute(id, title)) }
    )
}

/** The in-app browser (home issue). */
data class BrowserRoute(val url: String) : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = InternalBrowserScreen(initialUrl = url, onBack = { nav.pop() })
}

/** Log in (account issue). */
data object LoginRoute : AppRoute {
    /**
     * A successful login pops the login screen, returning to whichever tab or route pushed it;
     * register and forgot-password are pushed above it.
     */
    @Composable
    override fun Content(nav: AppNavigator) = LoginScreen(
        onBack = { nav.pop() },
        onLoginSuccess = { nav.pop() },
        onSecondary = { nav.push(RegisterRoute) },
        onForgotPassword = { nav.push(ForgotPasswordRoute) }
    )
}

/** Reading history (bookshelf issue): the V2 page or the classic one, by the app's style. */
data object ReadHistoryRoute : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) {
        val style by AppStyleVersionStore.version.collectAsState()
        // One reader callback serves both variants, so the style changes only the page, not where
        // a history entry leads.
        val onNavigateToReader: (Int, Int, String) -> Unit = { bookId, articleId, title -> nav.push(ReaderRoute(bookId, articleId, title)) }
        if (style == AppStyleVersion.V2) {
            com.example.hutaoappv1.ui.v2.profile.ReadingHistoryV2Screen(onBack = { nav.pop() }, onNavigateToReader = onNavigateToReader)
        } else {
            com.example.hutaoappv1.ui.screens.ReadHistoryScreen(onBack = { nav.pop() }, onNavigateToReader = onNavigateToReader)
        }
    }
}

/** A chat (IM chat issue). */
data class ChatRoute(val sessionId: String) : AppRoute {
    /**
     * Every link in a chat pushes its own route above the chat. The book id is converted with
     * toLong for BookDetailRoute, a local text file opens in the messages' preview route rather
     * than LocalTextReaderRoute, and both settings routes get this chat's sessionId.
     */
    @Composable
    override fun Content(nav: AppNavigator) = MessagesChatScreen(
        chatId = sessionId,
        onBack = { nav.pop() },
        onNavigateToReader = { bookId, articleId, title -> nav.push(ReaderRoute(bookId, articleId, title)) },
        onNavigateToBookDetail = { nav.push(BookDetailRoute(it.toLong())) },
        onNavigateToPostDetail = { nav.push(PostDetailRoute(it)) },
        onNavigateToLocalTextReader = { title, uri -> nav.push(com.example.hutaoappv1.ui.screens.messages.MessagesTextPreviewRoute(title, uri)) },
        onOpenWebLink = { nav.push(BrowserRoute(it)) },
        onNavigateToChatSettings = { nav.push(DirectChatSettingsRoute(sessionId)) },
        onNavigateToGroupSettings = { nav.push(GroupChatSettingsRoute(sessionId, it)) },
        onOpenUserProfile = { nav.push(UserProfileRoute(it)) },
        onNavigateToGroupInviteHandle = { nav.push(GroupInviteHandleRoute(it)) },
    )
}

/** A user's IM profile (IM contacts issue). */
data class UserProfileRoute(val uid: String) : AppRoute {
    /**
     * Starting a chat from the profile pushes ChatRoute above it, so back from the chat returns to
     * the profile.
     */
    @Composable
    override fun Content(nav: AppNavigator) = MessagesUserProfileScreen(
        targetUid = uid,
        onBack = { nav.pop() },
        onNavigateToChat = { nav.push(ChatRoute(it)) },
    )
}

/** A group's preview, to join it (IM contacts issue). */
data class GroupPreviewRoute(val groupId: String, val hash: String) : AppRoute {
    /**
     * The preview is popped before the chat is pushed, so back from the joined chat skips the
     * preview and returns to what lay below it.
     */
    @Composable
    override fun Content(nav: AppNavigator) = MessagesGroupPreviewScreen(
        groupId = groupId,
        qrcodeHash = hash,
        onBack = { nav.pop() },
        onNavigateToChat = { nav.pop(); nav.push(ChatRoute(it)) },
    )
}

/** A book-circle post (BBS issue). */
data class PostDetailRoute(val postId: Long) : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) {
        // The post's share action hands it to the messages' post share flow.
        var shareDraft by remember { mutableStateOf<MessagesPostShareDraft?>(null) }
        // The flow shows while a draft is set, and dismissing it clears the draft. The draft is
        // remembered state, so it is lost once another route is pushed over this one, because only
        // the top route stays composed.
        MessagesPostShareFlow(visible = shareDraft != null, draft = shareDraft, onDismiss = { shareDraft = null })
        // Sharing copies the post's id, title, cover, text and author into a new draft, which
        // makes the flow visible.
        PostDetailContent(nav) { post ->
            shareDraft = MessagesPostShareDraft(
                post.postId, post.title, post.coverFileId, post.coverUrl, post.contentText, post.author.uid, post.author.nickname
            )
        }
    }

    /**
     * Ids from the post screen arrive as text and are parsed here: a post id that is not a Long
     * opens nothing, and an article id that is not an Int opens the reader at article 0. Editing
     * pushes the publish route with this post's id.
     */
    @Composable
    private fun PostDetailContent(nav: AppNavigator, onSharePost: (PostDetailData) -> Unit) = BookCirclePostDetailScreen(
        postId = postId,
        onBack = { nav.pop() },
        onNavigateToLogin = { nav.push(LoginRoute) },
        onOpenUserProfile = { uid -> nav.push(BbsUserProfileRoute(uid)) },
        onNavigateToPostDetail = { id -> id.toLongOrNull()?.let { nav.push(PostDetailRoute(it)) } },
        onNavigateToReader = { bookId, articleId, title -> nav.push(ReaderRoute(bookId.toInt(), articleId.toIntOrNull() ?: 0, title)) },
        onNavigateToBookDetail = { bookId -> nav.push(BookDetailRoute(bookId)) },
        onEditPost = { id -> nav.push(BookCirclePublishRoute(editPostId = id)) },
        onSharePost = onSharePost
    )
}

/** The points marketplace (points issue). */
data object MarketplaceRoute : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) {
        // Read on each recomposition, so switching the app style swaps the marketplace body in
        // place.
        val style by AppStyleVersionStore.version.collectAsState()
        if (style == AppStyleVersion.V2) MarketplaceV2RouteContent(nav) else MarketplaceClassicRouteContent(nav)
    }
}

/** The video-reward tasks (points issue), in the current style like the marketplace. */
data object VideoRewardTasksRoute : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) {
        val style by AppStyleVersionStore.version.collectAsState()
        // The chosen route's Content is composed directly inside this one rather than pushed, so
        // the stack holds VideoRewardTasksRoute whichever style is shown.
        if (style == AppStyleVersion.V2) VideoRewardV2Route.Content(nav) else VideoRewardRoute.Content(nav)
    }
}

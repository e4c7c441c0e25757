/*
 * Builds the app's root UI: a bottom bar over five tabs, and a stack of routes pushed above them,
 * both held by one AppNavigator. While the stack is empty, the selected tab's body sits in a
 * Scaffold with the NavigationBar. Otherwise only the top route is composed, full screen, and back
 * pops it. The navigator is also provided through LocalAppNavigator. Beside the UI, MainApp checks
 * for updates once, turns pending deep links into pushed routes, and starts or stops IM sync as
 * the login and IM storage scope change.
 */
package com.example.hutaoappv1

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.ui.screens.BookCircleTab
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.im.ImQrCodeRoutes
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.im.ImModule
import com.example.hutaoappv1.ui.screens.messages.MessagesScreen
import com.example.hutaoappv1.ui.screens.messages.FriendApplyRoute
import com.example.hutaoappv1.ui.screens.messages.FriendsRoute
import com.example.hutaoappv1.ui.screens.ScanRoute
import com.example.hutaoappv1.ui.screens.network.DomainDebugOverlay
import com.example.hutaoappv1.ui.screens.network.NetworkBanner
import com.example.hutaoappv1.ui.theme.textSecondary
import com.example.hutaoappv1.ui.v2.home.HomeEntryScreen
import com.example.hutaoappv1.ui.v2.profile.ProfileEntryScreen
import com.example.hutaoappv1.ui.v2.profile.RedeemCodeV2Route
import com.example.hutaoappv1.data.model.AppStyleVersion
import com.example.hutaoappv1.data.model.AppStyleVersionStore
import com.example.hutaoappv1.ui.screens.ChangePasswordRoute
import com.example.hutaoappv1.ui.screens.ProblemFeedbackRoute
import com.example.hutaoappv1.ui.screens.EditProfileRoute
import com.example.hutaoappv1.ui.screens.PersonalInfoV2Route
import com.example.hutaoappv1.ui.screens.VersionInfoRoute
import com.example.hutaoappv1.update.AppUpdateDialog
import com.example.hutaoappv1.update.AppUpdateManager

/**
 * The bottom tabs of the app root, in bar order.
 */
enum class MainTab(val label: String, val icon: ImageVector) {
    /**
     * MainApp walks MainTab.entries to build the bar, so declaration order is bar order. Each
     * label is both the bar text and the icon's content description.
     */
    HOME("首页", Icons.Filled.Home),
    BOOKSHELF("书架", Icons.AutoMirrored.Filled.LibraryBooks),
    BOOK_CIRCLE("书圈", Icons.Filled.Forum),
    MESSAGES("消息", Icons.AutoMirrored.Filled.Chat),
    PROFILE("我的", Icons.Filled.Person),
}

/** A screen pushed above the tabs; each area declares its routes beside its screens. */
interface AppRoute {
    /**
     * Each route composes its own screen and is handed the navigator so that its callbacks can
     * push and pop.
     */
    @Composable
    fun Content(nav: AppNavigator)
}

/** The selected tab and the stack of pushed routes; MainApp shows the top of the stack. */
class AppNavigator {
    /**
     * A snapshot state list, so every push, pop or clear recomposes MainApp, which shows the last
     * element.
     */
    val stack = mutableStateListOf<AppRoute>()
    /**
     * Shown only while the stack is empty. The bar sets it directly, and switchTab also empties
     * the stack.
     */
    var selectedTab by mutableStateOf(MainTab.HOME)

    fun push(route: AppRoute) {
        stack.add(route)
    }

    fun pop() {
        // Popping an empty stack does nothing.
        stack.removeLastOrNull()
    }

    /** Drops every pushed route and shows [tab]. */
    fun switchTab(tab: MainTab) {
        // The stack is cleared first, because any remaining route would keep covering the new tab.
        stack.clear()
        selectedTab = tab
    }
}

/**
 * Reading it outside MainApp's provider runs the default factory, which throws.
 */
val LocalAppNavigator = staticCompositionLocalOf<AppNavigator> { error("no AppNavigator") }

/**
 * App root, shown by MainActivity inside Hutaoappv1Theme: a bottom navigation bar and the body of
 * the selected tab, or the top pushed route.
 */
@Composable
fun MainApp() {
    // Remembered, so the stack survives recompositions. It is not saved across activity
    // recreation.
    val nav = remember { AppNavigator() }
    val context = LocalContext.current
    // 启动时检查一次新版本；有新版本时弹出更新对话框（立即更新 / 稍后再说）
    LaunchedEffect(Unit) { AppUpdateManager.checkVersion() }
    val updateState by AppUpdateManager.uiState.collectAsState()
    // The dialog follows the manager's state flow. Update starts the download and install with
    // this context, and postpone defers the current update.
    AppUpdateDialog(
        state = updateState,
        onUpdateClick = { AppUpdateManager.startDownloadAndInstall(context) },
        onPostponeClick = { AppUpdateManager.postponeCurrentUpdate() }
    )
    // Links that opened the app (hutaoapp://friend/add, hutaoapp://group/join) open their screen once.
    LaunchedEffect(nav) {
        // Keyed on nav, so one collector runs for this navigator. A null value means no link is
        // pending.
        MainActivity.pendingDeepLinkFlow.collect { link ->
            if (link == null) return@collect
            // A link the parser does not recognise pushes nothing, but it is still consumed below,
            // so it is not handled again.
            when (val route = ImQrCodeRoutes.parseContent(link)) {
                is ImQrCodeRoutes.ParsedRoute.FriendAdd -> nav.push(UserProfileRoute(route.uid))
                is ImQrCodeRoutes.ParsedRoute.GroupJoin -> nav.push(GroupPreviewRoute(route.groupId, route.qrcodeHash))
                null -> {}
            }
            // Consumed after the push, so each link opens its screen once.
            MainActivity.consumePendingDeepLink()
        }
    }
    // IM sync runs while logged in: bound to the account's database, polling im_sync every 5 s.
    LaunchedEffect(UserSession.isLoggedIn, UserSession.imStorageScopeKey) {
        // Keyed on both values, so logging in, logging out or switching account cancels the
        // previous run and binds or stops afresh. Binding to the account comes before the loop
        // starts, so the loop works on that account's database.
        if (UserSession.isLoggedIn) {
            ImModule.ensureBoundToAccount(context, UserSession.imStorageScopeKey)
            ImModule.startSyncLoop()
        } else {
            ImModule.stopSyncLoop()
        }
    }
    CompositionLocalProvider(LocalAppNavigator provides nav) {
        // Only the top route is composed. The routes below it and the tab bodies leave
        // composition, so their remembered state is dropped until they are shown again.
        val top = nav.stack.lastOrNull()
        if (top != null) {
            // Registered only while a route is pushed, so back on the bare tabs falls through to
            // the system.
            BackHandler { nav.pop() }
            Surface(Modifier.fillMaxSize()) { top.Content(nav) }
        } else {
            Scaffold(
                bottomBar = {
                    NavigationBar {
                        // A click only sets selectedTab; the stack is always empty while the bar
                        // is visible.
                        MainTab.entries.forEach { tab ->
                            NavigationBarItem(
                                selected = tab == nav.selectedTab,
                                onClick = { nav.selectedTab = tab },
                                icon = { Icon(tab.icon, contentDescription = tab.label) },
                                label = { Text(tab.label) }
                            )
                        }
                    }
                }
            ) { innerPadding ->
                Box(Modifier.fillMaxSize().padding(innerPadding)) {
                    MainTabBody(nav.selectedTab, nav)
                }
            }
        }
        // Composed after the body, so the banner and, with the config flag on, the domain debug
        // overlay draw above tabs and routes alike.
        NetworkBanner(nav)
        if (AppConfig.DOMAIN_DEBUG_PANEL) DomainDebugOverlay(Modifier.fillMaxSize())
    }
}

/**
 * The body of one tab. Each tab's entry screen (HomeEntryScreen, ProfileEntryScreen, ...) takes the
 * place of its placeholder once it builds.
 */
@Composable
private fun MainTabBody(tab: MainTab, nav: AppNavigator) {
    // Maps each tab to its screen and wires that screen's callbacks to pushes. On HOME, onSelect
    // opens the reader, onIdChanged the book detail, onRefresh login, onOpen scan and onDelete a
    // post.
    when (tab) {
        MainTab.HOME -> HomeEntryScreen(
            onSelect = { bookId, articleId, title -> nav.push(ReaderRoute(bookId, articleId, title)) },
            onIdChanged = { nav.push(BookDetailRoute(it)) },
            onRefresh = { nav.push(LoginRoute) },
            onOpen = { nav.push(ScanRoute) },
            onDelete = { nav.push(PostDetailRoute(it)) }
        )

        // The bookshelf and book-circle tabs take the navigator itself and push their own routes.
        MainTab.BOOKSHELF -> com.example.hutaoappv1.ui.screens.BookshelfTab(nav)

        MainTab.BOOK_CIRCLE -> BookCircleTab(nav)

        MainTab.MESSAGES -> MessagesScreen(
            onNavigateToChat = { nav.push(ChatRoute(it)) },
            onNavigateToFriendApply = { nav.push(FriendApplyRoute) },
            onNavigateToLogin = { nav.push(LoginRoute) },
            onNavigateToContacts = { nav.push(FriendsRoute) },
            onNavigateToNotice = { nav.push(com.example.hutaoappv1.ui.screens.BbsNoticeRoute(it)) },
        )

        // Home and favorites switch tabs, which clears the stack, rather than pushing. The
        // edit-profile route is picked from AppStyleVersionStore.currentVersion() at click time,
        // not from a collected state. Each help click builds a new ProblemFeedbackRoute.
        MainTab.PROFILE -> ProfileEntryScreen(
            onNavigateToLogin = { nav.push(LoginRoute) },
            onNavigateToHome = { nav.switchTab(MainTab.HOME) },
            onNavigateToHistory = { nav.push(ReadHistoryRoute) },
            onNavigateToFavorites = { nav.switchTab(MainTab.BOOKSHELF) },
            onNavigateToEditProfile = {
                nav.push(if (AppStyleVersionStore.currentVersion() == AppStyleVersion.V2) PersonalInfoV2Route else EditProfileRoute)
            },
            onNavigateToChangePassword = { nav.push(ChangePasswordRoute) },
            onNavigateToHelpFeedback = { nav.push(ProblemFeedbackRoute()) },
            onX1 = { nav.push(MarketplaceRoute) },
            onX3 = { nav.push(RedeemCodeV2Route) },
            onX5 = { nav.push(VideoRewardTasksRoute) },
            onX6 = { nav.push(MyCacheRoute) },
            onNavigateToSettings = { nav.push(VersionInfoRoute) }
        )
    }
}

@Composable
internal fun TabPlaceholder(title: String) {
    // Fills the tab area and centres the title in the secondary text colour.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(title, color = textSecondary, fontSize = 16.sp)
    }
}

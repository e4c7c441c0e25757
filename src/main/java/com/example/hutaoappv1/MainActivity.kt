/*
 * Serves as the app's Compose entry point. onCreate sets the theme, initialises logging, proxy
 * preferences, domain, security, session and the stores for each reader version in a fixed order,
 * and starts reporting pending reading sessions. It then makes the window edge-to-edge with
 * transparent system bars and shows MainApp inside the theme. Deep links from the launch intent
 * and from later intents reach the UI through one StateFlow in the companion object, which lives
 * longer than any single activity instance. Collectors read the link string and call
 * consumePendingDeepLink to reset it to null.
 */
package com.example.hutaoappv1

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat

import com.example.hutaoappv1.ad.AdManager
import com.example.hutaoappv1.config.ProxyCompatPreferences
import com.example.hutaoappv1.data.model.AppStyleVersionStore
import com.example.hutaoappv1.data.model.HomeBbsFeedStore
import com.example.hutaoappv1.data.model.HomeHotSearchStore
import com.example.hutaoappv1.data.model.ParseSearchHistoryStore
import com.example.hutaoappv1.data.model.ReaderConfigStore
import com.example.hutaoappv1.data.model.ReaderVersionStore
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.im.ImModule
import com.example.hutaoappv1.log.AppLogManager
import com.example.hutaoappv1.network.domain.ApiDomainManager
import com.example.hutaoappv1.ui.reader.ArticleCache
import com.example.hutaoappv1.ui.reader.BookshelfStatusStore
import com.example.hutaoappv1.ui.reader.FontManager
import com.example.hutaoappv1.ui.reader.LastReadStore
import com.example.hutaoappv1.ui.reader.ReadingBgManager
import com.example.hutaoappv1.ui.reader.ReadingPositionStore
import com.example.hutaoappv1.ui.reader.ReadingSessionTracker
import com.example.hutaoappv1.ui.reader_v2.TextColorPaletteStore
import com.example.hutaoappv1.ui.screens.NoticePreviewStore
import com.example.hutaoappv1.ui.theme.AppThemeModeStore
import com.example.hutaoappv1.ui.theme.Hutaoappv1Theme
import com.example.hutaoappv1.update.AppUpdateManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Holds at most one link, so a new publish overwrites one that was never consumed.
         * StateFlow skips equal consecutive values, so the same link published twice without a
         * consume in between is emitted once.
         */
        private val pendingDeepLink = MutableStateFlow<String?>(null)
        val pendingDeepLinkFlow: StateFlow<String?> = pendingDeepLink

        /**
         * A null uri stores null, which clears any pending link just as consumePendingDeepLink
         * does.
         */
        private fun publishDeepLink(uri: Uri?) {
            pendingDeepLink.value = uri?.toString()
        }

        /**
         * Resetting to null means a collector that starts later sees no link instead of the one
         * already handled.
         */
        fun consumePendingDeepLink() {
            pendingDeepLink.value = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme has to run before super.onCreate and setContent so the window and content are
        // built with this style.
        setTheme(R.style.Theme_Hutaoappv1)
        super.onCreate(savedInstanceState)

        // Published before the stores are initialised, so collectors of pendingDeepLinkFlow see
        // the launch link even if the startup work below is slow. A recreated activity keeps its
        // old intent, whose link was already handled.
        if (savedInstanceState == null) publishDeepLink(intent?.data)

        // Initialised first so the onCreate log call on the next line has a logger.
        AppLogManager.init(this)
        AppLogManager.i("MainActivity", "onCreate")
        ProxyCompatPreferences.init(this)

        // Base module / app bootstrap
        ApiDomainManager.init(this)
        com.example.hutaoappv1.security.SecurityManager.init(this)
        AppThemeModeStore.init(this)
        AppStyleVersionStore.init(this)
        UserSession.init(this)
        ParseSearchHistoryStore.init(this)
        HomeHotSearchStore.init(this)
        HomeBbsFeedStore.init(this)
        ImModule.init(this)
        NoticePreviewStore.init(this)
        AppUpdateManager.init(this)
        AdManager.initSdk(this)

        // Reader v1
        FontManager.init(this)
        ReadingBgManager.init(this)
        ReaderConfigStore.init(this)
        ReaderVersionStore.init(this)
        ReadingPositionStore.init(this)
        BookshelfStatusStore.init(this)
        LastReadStore.init(this)
        ArticleCache.init(this)

        // Reader v2
        com.example.hutaoappv1.ui.reader_v2.FontManager.init(this)
        com.example.hutaoappv1.ui.reader_v2.ReadingBgManager.init(this)
        com.example.hutaoappv1.ui.reader_v2.ReadingPositionStore.init(this)
        com.example.hutaoappv1.ui.reader_v2.BookshelfStatusStore.init(this)
        com.example.hutaoappv1.ui.reader_v2.LastReadStore.init(this)
        com.example.hutaoappv1.ui.reader_v2.ArticleCache.init(this)
        TextColorPaletteStore.init(this)

        // Reader v3
        com.example.hutaoappv1.ui.reader_v3.FontManager.init(this)
        com.example.hutaoappv1.ui.reader_v3.ReadingBgManager.init(this)
        com.example.hutaoappv1.ui.reader_v3.ReadingPositionStore.init(this)
        com.example.hutaoappv1.ui.reader_v3.BookshelfStatusStore.init(this)
        com.example.hutaoappv1.ui.reader_v3.LastReadStore.init(this)
        com.example.hutaoappv1.ui.reader_v3.ArticleCache.init(this)
        com.example.hutaoappv1.ui.reader_v3.TextColorPaletteStore.init(this)

        // 补报尚未上报的阅读会话
        ReadingSessionTracker.reportPending(
            ctx = this,
            scope = CoroutineScope(Dispatchers.Main + SupervisorJob()),
        )

        // The explicit window settings below run after this call, so their values are the ones
        // left in place.
        enableEdgeToEdge()

        // Draw behind the system bars with transparent bar colors
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES exists only from API 28, and it lets content
        // extend into a display cutout on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // Transparent bar colours let the content drawn behind the status and navigation bars show
        // through.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        // isNavigationBarContrastEnforced exists only from API 29. Setting it to false stops the
        // system from adding its own scrim behind a transparent navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Disable contrast enforcement on the navigation bar.
            window.isNavigationBarContrastEnforced = false
        }
        // Runs after every init call above, so MainApp is composed only once those stores and
        // managers have been set up.
        setContent {
            Hutaoappv1Theme {
                MainApp()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later intent reads and a recreated activity see this
        // intent instead of the launch one. The savedInstanceState check in onCreate then keeps
        // that link from being published again.
        setIntent(intent)
        // Published on every new intent. An intent without data publishes null, which drops any
        // link that has not been consumed yet.
        publishDeepLink(intent.data)
    }
}

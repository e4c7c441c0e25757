/*
 * Shared helpers for the bookshelf tests. loginNewUser creates a unique user on the test server
 * and sets the app session directly. showRoute renders one route in MainActivity without the app's
 * own navigation. LogOutAfterTest undoes the session and the IM loop once a test ends. Tests call
 * loginNewUser before touching any tab, and register LogOutAfterTest at a lower rule order than
 * the compose rule.
 */
package com.example.hutaoappv1.bookshelf

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.AppRoute
import com.example.hutaoappv1.LocalAppNavigator
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.im.ImModule
import com.example.hutaoappv1.ui.theme.Hutaoappv1Theme
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import standin.server.User

/** A new stand-in user (at [level], set on the stand-in), logged in on the app as the login screen would leave it. */
fun loginNewUser(level: Int = 1): User {
    val server = TestServer.server
    // System.nanoTime in the email keeps each created user distinct across calls.
    val user = server.users.create("u${System.nanoTime()}@example.com", "secret1", "书友")
    // The level is set on the server's user before the session map is built, so both sides carry
    // the same value.
    user.level = level
    UserSession.onLoginSuccess(server.users.issueToken(user), mapOf("uid" to user.uid, "nickname" to user.nickname, "level" to user.level))
    return user
}

/**
 * Shows [route] in MainActivity the way MainApp shows a pushed route, for a route no app path reaches
 * yet (the classic history page: nothing switches to the classic style); returns its navigator.
 */
fun AndroidComposeTestRule<*, MainActivity>.showRoute(route: AppRoute): AppNavigator {
    // The navigator's stack starts with just this route, so stack.last() renders it, and routes
    // pushed later can be read from the returned navigator.
    val nav = AppNavigator().apply { push(route) }
    // setContent runs on the UI thread and replaces the content MainActivity had set.
    activity.runOnUiThread {
        activity.setContent {
            Hutaoappv1Theme {
                CompositionLocalProvider(LocalAppNavigator provides nav) { nav.stack.last().Content(nav) }
            }
        }
    }
    // Lets the first composition settle before the caller queries nodes.
    waitForIdle()
    return nav
}

/**
 * Ends a test as it found the app: logs the test user out and stops the IM sync loop MainApp started
 * for them (both outlive the activity in their singletons), then runs what that posted to the main
 * looper before Robolectric clears it. Outer to the compose rule, so it runs after the activity closed.
 */
class LogOutAfterTest : ExternalResource() {
    override fun after() {
        UserSession.logout()
        ImModule.stopSyncLoop()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

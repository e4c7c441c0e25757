/*
 * Shared extensions on MainActivity's Compose rule for the reader tests. They create and log in a
 * user on TestServer, set a route as the activity's content, walk the main app's history screen,
 * press back, and wait for text or for server records. waitForText is the wait the others build
 * on, and when it times out it reports the text that was on screen. Tests call loginReader before
 * open, so the session is in place when the route composes.
 */
package com.example.hutaoappv1.reader3

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.AppRoute
import com.example.hutaoappv1.LocalAppNavigator
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.ui.theme.Hutaoappv1Theme
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows.shadowOf
import standin.server.User
import standin.server.bookshelf

/**
 * The type that createAndroidComposeRule<MainActivity> returns, named so the extensions can target
 * it.
 */
typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Numbers users across every test in the process, so each login gets a new email address and
 * nickname.
 */
private val serial = AtomicInteger()

/** A stand-in user at [level] (set on the stand-in), logged in on the app with the stand-in's answer. */
fun MainRule.loginReader(level: Int): User {
    val server = TestServer.server
    val user = server.users.create("reader${serial.incrementAndGet()}@test.local", "pw123456", "读者${serial.get()}")
    user.level = level
    val token = server.users.issueToken(user)
    runOnUiThread {
        // onLoginSuccess receives the server-issued token and the uid, nickname and level as a
        // map; it runs on the UI thread.
        UserSession.onLoginSuccess(token, mapOf("uid" to user.uid, "nickname" to user.nickname, "level" to user.level))
    }
    return user
}

/** Opens [route] on MainActivity's navigator stack, as a screen's callback pushes it. */
fun MainRule.open(route: AppRoute): AppNavigator {
    // A new AppNavigator is made on each call and provided through LocalAppNavigator, so screens
    // under the route reach the same one the caller gets back.
    val nav = AppNavigator()
    runOnUiThread {
        activity.setContent {
            Hutaoappv1Theme {
                CompositionLocalProvider(LocalAppNavigator provides nav) { route.Content(nav) }
            }
        }
    }
    return nav
}

/** Opens MainApp's reading history (我的 → 阅读历史) and from it [book], at the chapter of its record. */
fun MainRule.openFromHistory(book: String) {
    // onFirst is used because 我的 can occur in more than one node.
    onAllNodes(hasText("我的")).onFirst().performClick()
    // performScrollTo brings the entry into view before the tap.
    onNodeWithText("阅读历史").performScrollTo().performClick()
    reopenFromHistory(book)
}

/** Opens [book] again from the reading history shown. */
fun MainRule.reopenFromHistory(book: String) {
    waitForText(book)
    onAllNodes(hasText(book)).onFirst().performClick()
}

/** The system back, as MainApp's BackHandler takes it; idles so the pop is composed (the reader left) before the test goes on. */
fun MainRule.back() {
    // Goes through the activity's OnBackPressedDispatcher, so registered BackHandlers receive the
    // press.
    activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

fun MainRule.waitForText(text: String, substring: Boolean = false) {
    try {
        // Waits up to 30 seconds over the unmerged tree.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
        // On timeout, the Text of every shown text node is joined with " | " into the error, so a
        // failing test shows what was on screen.
        val shown = onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty() }.joinToString(" | ") { it.text }
        throw AssertionError("\"$text\" not shown; screen: $shown", e)
    }
}

/** Moves the main looper's clock on (the progress poll runs every five seconds on it) until the stand-in's progress record of [bookId] names [articleId]. */
fun MainRule.waitForProgressRecord(user: User, bookId: Int, articleId: Int) = waitUntil(30_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    // The first item of the progress record is its article; it is null until the book has a
    // record, which never equals articleId.
    TestServer.server.bookshelf.of(user) { s -> s.progress[bookId]?.first } == articleId
}

/** The reading progress shown under the page ("12.3%"), which tells the page where its text is drawn on a canvas; null while none is shown. */
fun MainRule.readingProgressShown(): String? = onAllNodes(hasText("%", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
    .flatMap { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty() }.map { it.text }.singleOrNull { Regex("""\d+\.\d%""").matches(it) }

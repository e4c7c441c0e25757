/*
 * Extends the Compose test rule with the helpers the account screens' tests call, and gives those
 * tests AccountUiTest as a common base. Nodes are found by text or by the order of editable
 * fields, waits poll for up to 30 seconds, and logIn hands UserSession a token and user data made
 * by the server. AccountUiTest brackets each test with a stopped IM sync loop, a logged-out
 * session and Loopers on the IO threads, taken away afterwards.
 */
package com.example.hutaoappv1.account

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.im.ImModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer
import standin.server.User
import standin.server.userData

// What the account tests share: taps by text, typing into the n-th field, waiting for a text or a
// toast, and a user logged in with a token the stand-in issued.

internal typealias AppRule = AndroidComposeTestRule<out TestRule, out ComponentActivity>

/** Taps the first clickable node showing [text] (through its click action), scrolled into view when it sits in a scrolling list. */
internal fun AppRule.click(text: String, substring: Boolean = false) {
    // Requiring a click action skips plain labels with the same text; onFirst takes the first
    // match in tree order when several exist.
    val node = onAllNodes(hasText(text, substring = substring) and hasClickAction()).onFirst()
    // performScrollTo throws when the node has no scrolling ancestor; runCatching ignores that and
    // the click still happens.
    runCatching { node.performScrollTo() }
    // The OnClick semantics action calls the handler directly, without injected touches, so a node
    // only partly on screen is still clicked.
    node.performSemanticsAction(SemanticsActions.OnClick)
}

/**
 * Gives each IO worker thread a Looper. Under the test rule a screen's coroutine resumes after
 * withContext(Dispatchers.IO) on that IO thread (the rule's effect dispatcher is unconfined; on a
 * device it resumes on the main thread), and a toast shown there needs a Looper.
 */
internal fun prepareIoLoopers() = onEveryIoWorker { if (Looper.myLooper() == null) Looper.prepare() }

/** Takes the Loopers of [prepareIoLoopers] away again, so the other areas' tests find the IO workers as they were. */
internal fun releaseIoLoopers() = onEveryIoWorker {
    // Only threads that actually hold a Looper are touched.
    Looper.myLooper()?.let { looper ->
        looper.quitSafely()
        // quitSafely stops the loop but the thread-local still holds the Looper; removing it from
        // Looper's static sThreadLocal makes myLooper() null again, so a later Looper.prepare() on
        // that thread does not throw. If the field cannot be read, runCatching ignores it.
        runCatching {
            (Looper::class.java.getDeclaredField("sThreadLocal").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
        }
    }
}

private fun onEveryIoWorker(block: () -> Unit) = runBlocking {
    // 80 blocks, each holding its thread on the latch, so they cannot take turns on one thread and
    // spread over as many distinct IO threads as the pool starts.
    val workers = 80
    val started = CountDownLatch(workers)
    List(workers) {
        launch(Dispatchers.IO) {
            block()
            started.countDown()
            // If the pool has fewer threads than workers, the waiting blocks time out after 2
            // seconds and free their threads for the rest.
            started.await(2, TimeUnit.SECONDS)
        }
    }.joinAll()
}

/**
 * index counts every node with a text-setting action in tree order, so 0 is the topmost field;
 * performTextReplacement replaces whatever the field held.
 */
internal fun AppRule.type(index: Int, text: String) = onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

/**
 * Substring match, so the text may sit inside a longer label; fails after 30 seconds.
 */
internal fun AppRule.waitForText(text: String) = waitUntil(timeoutMillis = 30_000) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

internal fun AppRule.waitForToast(text: String) = try {
    // idles the main looper too: a toast posted there shows only once it runs
    waitUntil(timeoutMillis = 30_000) { waitForIdle(); ShadowToast.getTextOfLatestToast() == text }
} catch (e: Throwable) {
    // Rethrown so the failure shows the expected text beside the latest toast actually shown.
    throw AssertionError("toast \"$text\" not shown; the latest is \"${ShadowToast.getTextOfLatestToast()}\"", e)
}

internal fun AppRule.openProfileTab() = onNode(hasText("我的")).performClick()

/** The user logged in as login.php answers it; returns the token. */
internal fun AppRule.logIn(server: StandInServer, user: User): String {
    // The token is the server's own, so calls the app makes with it resolve to this user.
    val token = server.users.issueToken(user)
    // Fed on the UI thread with the map userData builds for this user and token.
    runOnUiThread { UserSession.onLoginSuccess(token, server.userData(user, token)) }
    return token
}

/** What every account test class starts from: the app under the rule, a guest, and the IO Loopers of [prepareIoLoopers]. */
abstract class AccountUiTest {
    protected val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // The IM sync loop outlives a test's composition; left running, its answer for a guest token
    // ("login expired") logs out the next test's user. Each test stops it, and lets a last answer in
    // flight post its logout before the test logs anyone in.
    @Before
    fun asAGuest() {
        // The loop is stopped before the pause so nothing new starts during it; Loopers are ready
        // before any screen can toast from an IO thread.
        ImModule.stopSyncLoop()
        prepareIoLoopers()
        Thread.sleep(300)
        rule.runOnUiThread { UserSession.logout() }
        // waitForIdle lets the composition settle on the guest state before the test body runs.
        rule.waitForIdle()
    }

    @After
    fun logOut() {
        // Logout comes before stopping the loop, and the Loopers are released last, once this
        // test's screens are done.
        rule.runOnUiThread { UserSession.logout() }
        ImModule.stopSyncLoop()
        releaseIoLoopers()
    }
}

/*
 * Drives the in-app browser screen inside MainActivity under Robolectric and checks its
 * https-to-http fallback through the WebView shadow. The test sets the screen as the content and
 * finds the WebView in the view tree. It then plays the WebViewClient callbacks by hand. A
 * main-frame error on the https URL must make the screen load the http URL while the indeterminate
 * spinner stays, and only onPageFinished for the http URL clears the spinner.
 */
package com.example.hutaoappv1.home

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.ui.screens.InternalBrowserScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The in-app browser's https→http fallback for a link without scheme: the spinner stops once the http page finishes. */
@RunWith(RobolectricTestRunner::class)
class BrowserFallbackTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Depth-first search of the view tree. It returns the view itself if it is a WebView,
     * otherwise the first WebView found among a ViewGroup's children in index order, or null when
     * there is none.
     */
    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    @Test
    fun theSpinnerStopsWhenTheHttpFallbackFinishes() {
        rule.runOnUiThread { rule.activity.setContent { InternalBrowserScreen("books.example.org/list", onBack = {}) } }
        rule.waitForIdle()
        val spinner = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        // The double-bang makes a missing WebView fail the test right here, before any shadow
        // call.
        val webView = findWebView(rule.activity.window.decorView)!!
        val shadow = shadowOf(webView)
        assertEquals("https://books.example.org/list", shadow.lastLoadedUrl)
        rule.onNode(spinner).assertExists()

        // Only the URL and isForMainFrame describe the failing load; the other members just
        // satisfy the WebResourceRequest interface.
        val mainFrameFailure = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://books.example.org/list")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Callbacks are invoked on the UI thread, as the WebView itself would deliver them.
        rule.runOnUiThread { shadow.webViewClient.onReceivedError(webView, mainFrameFailure, null) }
        rule.waitForIdle()
        assertEquals("http://books.example.org/list", shadow.lastLoadedUrl)
        rule.onNode(spinner).assertExists()

        rule.runOnUiThread { shadow.webViewClient.onPageFinished(webView, "http://books.example.org/list") }
        // A wait rather than an assertion, because the spinner leaves only after recomposition
        // following the callback.
        rule.waitUntil(5_000) { rule.onAllNodes(spinner).fetchSemanticsNodes().isEmpty() }
    }
}

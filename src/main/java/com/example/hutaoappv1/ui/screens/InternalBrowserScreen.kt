/*
 * Shows a web page inside the app, with a top bar holding a back arrow, the page title and a
 * loading spinner above a WebView. The typed address becomes an ordered list of candidate URLs. A
 * main-frame load failure, or a certificate error on the page's own host, moves to the next
 * candidate through loadNextCandidate, which updates the Compose state and reloads the same
 * WebView. The WebView is kept in webViewState so that back handling and disposal can reach it. It
 * is destroyed when the screen leaves composition.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.net.http.SslError
import android.webkit.SslErrorHandler
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.hutaoappv1.ui.theme.divider
import com.example.hutaoappv1.ui.theme.textPrimary

// Gives pages whose body collapses to zero height an explicit viewport height.
private const val HEIGHT_COLLAPSE_FIX = """
(function(){
  try {
    var b = document.body;
    if (!b) return;
    var h = b.getBoundingClientRect().height;
    if (h > 0) return;
    var vh = window.innerHeight || document.documentElement.clientHeight;
    if (!vh || vh <= 0) return;
    var meta = document.querySelector('meta[name="viewport"]');
    if (meta) {
      var content = meta.getAttribute('content') || '';
      if (content.indexOf('height=') < 0) {
        meta.setAttribute('content', content + ', height=' + vh);
      }
    }
    var s = document.createElement('style');
    s.textContent = 'html{height:' + vh + 'px!important}body{min-height:' + vh + 'px!important}';
    document.head.appendChild(s);
    window.addEventListener('resize', function(){
      var nv = window.innerHeight || document.documentElement.clientHeight;
      if (nv > 0) {
        s.textContent = 'html{height:' + nv + 'px!important}body{min-height:' + nv + 'px!important}';
        if (meta) {
          var c = (meta.getAttribute('content') || '').replace(/,?\s*height=\d+/g, '');
          meta.setAttribute('content', c + ', height=' + nv);
        }
      }
    }, {passive:true});
  } catch(e){}
})();
"""

@Composable
fun InternalBrowserScreen(
    initialUrl: String,
    onBack: () -> Unit
) {
    val urlCandidates = remember(initialUrl) { buildBrowserCandidateUrls(initialUrl) }
    // Index into urlCandidates, reset to 0 for a new initialUrl; only loadNextCandidate moves it,
    // and only forward.
    var candidateIndex by remember(initialUrl) { mutableStateOf(0) }
    // buildBrowserCandidateUrls never returns an empty list, so index 0 always resolves; the
    // about:blank fallback covers an index past the end.
    val currentUrl = urlCandidates.getOrElse(candidateIndex) { "about:blank" }
    // Starts as the host name, or the fallback label, until the page reports a non-blank title.
    var pageTitle by remember(initialUrl) { mutableStateOf(guessBrowserTitle(currentUrl)) }
    var isLoading by remember(initialUrl) { mutableStateOf(true) }
    // This is not keyed on initialUrl; it holds whichever WebView the factory created.
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    // Reads webViewState when invoked rather than when built, so it always sees the live WebView;
    // it is rebuilt only if onBack changes.
    val handleBack = remember(onBack) {
        {
            val currentWebView = webViewState.value
            // Back steps through the WebView's own history first and leaves the screen only when
            // there is nothing left to go back to.
            if (currentWebView?.canGoBack() == true) {
                currentWebView.goBack()
            } else {
                onBack()
            }
        }
    }

    BackHandler(onBack = handleBack)

    // The Unit key runs this effect once; on dispose the WebView is destroyed, and the reference
    // is cleared so a later back press cannot reach the destroyed view.
    DisposableEffect(Unit) {
        onDispose {
            webViewState.value?.destroy()
            webViewState.value = null
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .background(Color.White)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(44.dp),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    modifier = Modifier
                        .size(22.dp)
                        .clickable {
                            // Applies the same history-first back logic as handleBack for taps on
                            // the toolbar arrow.
                            val currentWebView = webViewState.value
                            if (currentWebView?.canGoBack() == true) {
                                currentWebView.goBack()
                            } else {
                                onBack()
                            }
                        },
                    tint = textPrimary
                )
            }
            Text(
                text = pageTitle.ifBlank { "网页" },
                modifier = Modifier.weight(1f),
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // This fixed 44dp slot stays in the row even when the spinner is hidden, so the
            // weighted title keeps the same width.
            Box(
                modifier = Modifier.size(44.dp),
                contentAlignment = Alignment.Center
            ) {
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp
                    )
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(divider)
        )

        // clipToBounds keeps the WebView's drawing inside the area below the divider.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds(),
            contentAlignment = Alignment.TopStart
        ) {
        // The factory runs once, loading only the first candidate; later candidates are loaded
        // directly by loadNextCandidate, because update only re-stores the reference.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    // CookieManager is process-wide; third-party cookie acceptance is set for this
                    // WebView instance.
                    CookieManager.getInstance().also {
                        it.setAcceptCookie(true)
                        it.setAcceptThirdPartyCookies(this, true)
                    }
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        databaseEnabled = true
                        loadsImagesAutomatically = true
                        blockNetworkImage = false
                        allowFileAccess = true
                        allowContentAccess = true
                        useWideViewPort = true
                        loadWithOverviewMode = true
                        cacheMode = WebSettings.LOAD_DEFAULT
                        defaultTextEncodingName = "utf-8"
                        setSupportZoom(true)
                        builtInZoomControls = true
                        displayZoomControls = false
                        javaScriptCanOpenWindowsAutomatically = true
                        setSupportMultipleWindows(false)
                        mediaPlaybackRequiresUserGesture = false
                        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                        // isAlgorithmicDarkeningAllowed exists only from API 33, hence the version
                        // check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            isAlgorithmicDarkeningAllowed = false
                        }
                    }
                    overScrollMode = WebView.OVER_SCROLL_NEVER
                    webChromeClient = object : WebChromeClient() {
                        override fun onReceivedTitle(view: WebView?, title: String?) {
                            // Blank titles are ignored so they never overwrite the host-based
                            // guess.
                            if (!title.isNullOrBlank()) pageTitle = title
                        }

                        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                            return super.onConsoleMessage(consoleMessage)
                        }
                    }
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?
                        ): Boolean {
                            // With no request, returning false lets the WebView handle the load
                            // itself.
                            val uri = request?.url ?: return false
                            // The scheme is lowercased so "HTTPS" still stays in the WebView; a
                            // missing scheme becomes empty and falls to the hand-off branch.
                            val scheme = (uri.scheme ?: "").lowercase()
                            if (scheme == "http" || scheme == "https") return false
                            // Non-web schemes are handed off to other apps
                            runCatching {
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, uri).apply {
                                        // The factory's context need not be an Activity, so
                                        // NEW_TASK is added for startActivity.
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }
                                )
                            }
                            return true
                        }

                        override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                            isLoading = true
                        }

                        // The script runs after every finished load; it changes the page only when
                        // the body measures zero height.
                        override fun onPageFinished(view: WebView?, url: String?) {
                            isLoading = false
                            view?.title?.takeIf { it.isNotBlank() }?.let { pageTitle = it }
                            view?.evaluateJavascript(HEIGHT_COLLAPSE_FIX, null)
                        }

                        override fun onReceivedError(
                            view: WebView?,
                            request: WebResourceRequest?,
                            error: WebResourceError?
                        ) {
                            // Only main-frame errors switch candidates, so a failed image or
                            // script on a working page leaves the current URL alone.
                            val isMainFrame = request?.isForMainFrame == true
                            if (isMainFrame && loadNextCandidate(urlCandidates, candidateIndex, { candidateIndex = it }, { pageTitle = it }, { isLoading = it }, view)) {
                                return
                            }
                            // At the last candidate nothing more is tried, so the spinner is
                            // stopped and the error page stays.
                            if (isMainFrame) {
                                isLoading = false
                            }
                        }

                        override fun onReceivedSslError(
                            view: WebView?,
                            handler: SslErrorHandler?,
                            error: SslError?
                        ) {
                            // A certificate error on the page's own host moves on to the next
                            // candidate, as a failed load does; one on another host's resource only
                            // refuses that resource.
                            val pageHost = Uri.parse(urlCandidates.getOrElse(candidateIndex) { "" }).host
                            if (error?.url?.let { Uri.parse(it).host } == pageHost && loadNextCandidate(urlCandidates, candidateIndex, { candidateIndex = it }, { pageTitle = it }, { isLoading = it }, view)) {
                                handler?.cancel()
                                return
                            }
                            // Reached for errors on other hosts and for the last candidate; the
                            // load is refused and the spinner is cleared in both cases.
                            handler?.cancel()
                            isLoading = false
                        }
                    }
                    // currentUrl here is the candidate at index 0, read when the factory ran.
                    loadUrl(currentUrl)
                    // Publishing the reference lets the back handlers and onDispose reach this
                    // WebView.
                    webViewState.value = this
                }
            },
            update = {
                webViewState.value = it
            }
        )
        }
    }
}

/**
 * Returns whether a further candidate exists; when it does, the index, title and loading state are
 * updated before the reload starts. If the view is null, the state still advances but nothing
 * loads. For example, with two candidates and index 1, nextIndex is 2, which is not less than the
 * size, so the result is false and nothing changes.
 */
private fun loadNextCandidate(
    candidates: List<String>,
    index: Int,
    setIndex: (Int) -> Unit,
    setTitle: (String) -> Unit,
    setLoading: (Boolean) -> Unit,
    view: WebView?
): Boolean {
    val nextIndex = index + 1
    if (nextIndex >= candidates.size) return false
    setIndex(nextIndex)
    val nextUrl = candidates[nextIndex]
    setTitle(guessBrowserTitle(nextUrl))
    setLoading(true)
    view?.loadUrl(nextUrl)
    return true
}

/**
 * about:blank and unparseable input have no host, so they give the fallback label.
 */
private fun guessBrowserTitle(url: String): String {
    // runCatching turns any parse failure into an empty host.
    val host = runCatching { Uri.parse(url).host.orEmpty() }.getOrDefault("")
    return host.ifBlank { "网页" }
}

private fun buildBrowserCandidateUrls(rawUrl: String): List<String> {
    val value = rawUrl.trim()
    // Blank or whitespace-only input yields a single about:blank entry, so the list is never
    // empty.
    if (value.isBlank()) return listOf("about:blank")
    val hasScheme = value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)
    return if (hasScheme) {
        listOf(value)
    } else {
        listOf("https://$value", "http://$value")
    }
}

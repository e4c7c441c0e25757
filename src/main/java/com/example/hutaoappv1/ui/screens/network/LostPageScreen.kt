/*
 * Shows network trouble to the user. NetworkBanner reads NetworkBannerState and draws one of three
 * things: nothing, a retry strip for server or local-network failures, or a floating button for
 * the Lost state. That button pushes a LostPageRoute carrying the title and HTML. The route shows
 * LostPageScreen, where a WebView renders the HTML under a top bar, and the back action pops the
 * navigator.
 */
package com.example.hutaoappv1.ui.screens.network

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.AppRoute
import com.example.hutaoappv1.network.domain.ApiDomainManager
import com.example.hutaoappv1.network.domain.NetworkBannerState
import kotlinx.coroutines.launch

/** The page the server supplies to explain an outage (NetworkBannerState.Banner.Lost). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LostPageScreen(title: String, html: String, onBack: () -> Unit) {
    // The factory creates the WebView once, and update loads the HTML string with no base URL, so
    // relative URLs in the page have nothing to resolve against.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsLostPageScreenKt.backIcon) }
            )
        }
    ) { padding ->
        AndroidView(
            factory = { context -> WebView(context) },
            update = { it.loadDataWithBaseURL(null, html, "text/html", "utf-8", null) },
            modifier = Modifier.fillMaxSize().padding(padding)
        )
    }
}

/**
 * A navigation entry that holds the page's title and HTML strings, so the pushed screen keeps what
 * the banner showed even if the banner state changes later.
 */
data class LostPageRoute(val title: String, val html: String) : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = LostPageScreen(title, html, onBack = { nav.pop() })
}

/**
 * The network banner over the app: a retry (ApiDomainManager.manualRefresh) while the servers or
 * the local network fail, and the button to the lost page once the backup API says so.
 */
@Composable
fun NetworkBanner(nav: AppNavigator) {
    val banner by NetworkBannerState.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Each case either returns early or yields the text for the retry strip; None returns before
    // anything is drawn.
    val text = when (val b = banner) {
        NetworkBannerState.Banner.None -> return
        NetworkBannerState.Banner.ServerUnavailable -> "服务器暂时无法连接"
        NetworkBannerState.Banner.LocalNetworkError -> "网络连接异常，请检查网络设置"
        is NetworkBannerState.Banner.Lost -> {
            // In the Lost case only a button aligned to the bottom end is drawn, raised 72dp, and
            // the function returns before the strip below.
            Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.BottomEnd) {
                Button(onClick = { nav.push(LostPageRoute(b.pageTitle, b.html)) }, modifier = Modifier.padding(bottom = 72.dp)) {
                    Text(b.buttonText)
                }
            }
            return
        }
    }
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(8.dp).background(Color(0xFFFFF3E0), RoundedCornerShape(8.dp)).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text, color = Color(0xFFE65100), fontSize = 13.sp, modifier = Modifier.weight(1f))
            // Retry launches manualRefresh in the composition's scope, so a refresh still running
            // is cancelled if NetworkBanner leaves the composition.
            TextButton(onClick = { scope.launch { ApiDomainManager.manualRefresh() } }) { Text("重试") }
        }
    }
}

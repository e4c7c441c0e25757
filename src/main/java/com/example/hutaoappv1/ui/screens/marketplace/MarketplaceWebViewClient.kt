/*
 * Returns true for each URL, so the WebView does not load clicked links itself.
 */
package com.example.hutaoappv1.ui.screens.marketplace

import android.webkit.WebView
import android.webkit.WebViewClient

class MarketplaceWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = true
}

/*
 * Reads the device's own connection state. The two Context-based checks go through capabilities(),
 * which yields null when there is no connectivity service or no active network. canReachInternet
 * instead makes a real HTTP request on Dispatchers.IO.
 */
package com.example.hutaoappv1.network.domain

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.example.hutaoappv1.config.AppConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本地网络状态：回退流程据此区分「本机断网」与「服务器不可用」。
 */
object NetworkStatusChecker {

    private fun capabilities(context: Context): NetworkCapabilities? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        return cm.getNetworkCapabilities(cm.activeNetwork ?: return null)
    }

    /**
     * True only when an active network declares the INTERNET capability; no request is made.
     */
    fun isNetworkConnected(context: Context): Boolean =
        capabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    /** 第三方地址可达（任何 HTTP 应答都算可达） */
    suspend fun canReachInternet(): Boolean = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = URL(AppConfig.resolveUrl(AppConfig.CONNECTIVITY_CHECK_URL)).openConnection() as HttpURLConnection
            conn.connectTimeout = AppConfig.PROBE_TIMEOUT_MS
            conn.readTimeout = AppConfig.PROBE_TIMEOUT_MS
            // Any status code counts, so a 404 or 500 still gives true; only -1 (no valid HTTP
            // reply) or an exception gives false.
            conn.responseCode > 0
        } catch (_: Exception) {
            false
        } finally {
            runCatching { conn?.disconnect() }
        }
    }

    fun networkType(context: Context): String {
        val caps = capabilities(context) ?: return "none"
        // Checked in this order, so a network with both Wi-Fi and cellular transports reports
        // wifi.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "unknown"
        }
    }
}

/*
 * Stores one on/off flag in private shared preferences and, while it is on, sets several request
 * headers on an HttpURLConnection to plain fixed values. init must run first; until then the
 * getter reports false, the setter does nothing and applyTo adds no headers.
 */
package com.example.hutaoappv1.config

import android.content.Context
import java.net.HttpURLConnection

/**
 * 代理/抓包兼容设置（持久化）
 *
 * 用途：
 * - 有代理/抓包：建议开启“精简请求头”，避免个别代理对大量自定义 Header 不兼容导致握手失败
 * - 无代理/抓包：建议关闭（关闭后不额外注入兼容头）
 */
object ProxyCompatPreferences {

    private const val PREF_NAME = "app_system_prefs"
    private const val KEY_PROXY_COMPAT_HEADERS = "proxy_compat_http_headers"

    /**
     * Volatile together with the double check in init lets the first caller's context win without
     * locking on later calls.
     */
    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        if (appContext != null) return
        synchronized(this) {
            if (appContext == null) {
                // The application context is kept instead of the one passed in, so no activity is
                // held for the life of the process.
                appContext = context.applicationContext
            }
        }
    }

    /**
     * 是否开启“代理/抓包兼容：精简请求头”。
     */
    fun isProxyCompatHeadersEnabled(): Boolean {
        val ctx = appContext ?: return false
        val sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return sp.getBoolean(KEY_PROXY_COMPAT_HEADERS, false)
    }

    /**
     * 设置是否开启“代理/抓包兼容：精简请求头”。
     */
    fun setProxyCompatHeadersEnabled(enabled: Boolean) {
        val ctx = appContext ?: return
        val sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        sp.edit().putBoolean(KEY_PROXY_COMPAT_HEADERS, enabled).apply()
    }

    /**
     * 给请求注入“兼容头”（仅在开关开启时生效）。
     */
    fun applyTo(connection: HttpURLConnection) {
        // This must be called before the connection connects, because request properties cannot be
        // set afterwards.
        if (!isProxyCompatHeadersEnabled()) return

        // 精简并稳定 Accept/Accept-Encoding，避免代理或服务端对复杂 Accept 头处理不一致
        connection.setRequestProperty("Accept", "text/plain")
        connection.setRequestProperty("Accept-Encoding", "identity")

        // 降低中间层缓存/改写风险
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("Pragma", "no-cache")

        // 减少连接复用带来的兼容性差异
        connection.setRequestProperty("Connection", "close")
        connection.useCaches = false
    }

}

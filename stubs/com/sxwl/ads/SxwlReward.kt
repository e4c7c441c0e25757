// Stand-in for the com.sxwl.ads rewarded-video SDK (a vendor ad SDK that no registry serves): only the
// members ad/AdManager.kt calls. A requested ad loads at once; show() plays it at once and calls the
// listener as the SDK does: play start, play end, rewarded with a transaction id, closed. Before the
// reward it sends the ad network's server-to-server reward callback (userId and transId) to the app's
// server named by the setting hutao.api.base, path adnet/reward, when that setting is set.
package com.sxwl.ads

import android.app.Activity
import com.sxwl.ads.bean.SxwlError
import com.sxwl.ads.listener.SxwlSdkRewardListener
import com.sxwl.ads.req.SxwlRewardRequest
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlin.concurrent.thread

class SxwlReward(
    private val activity: Activity,
    private val request: SxwlRewardRequest,
    private val listener: SxwlSdkRewardListener,
) {
    private var loaded = false

    val isReady: Boolean get() = loaded

    fun loadRewardAd() {
        loaded = true
        listener.onLoadSuccess(request.pid)
    }

    fun show(activity: Activity, extra: Any?) {
        if (!loaded) {
            listener.onPlayError(SxwlError(-2, "ad not loaded"), request.pid)
            return
        }
        loaded = false
        val transId = UUID.randomUUID().toString().replace("-", "")
        listener.onPlayStart()
        listener.onPlayEnd()
        sendRewardCallback(transId)
        listener.onGetRewarded(transId, SxwlAdRewardVerify(true))
        listener.onClosed()
    }

    fun destroy() {
        loaded = false
    }

    private fun sendRewardCallback(transId: String) {
        val base = System.getProperty("hutao.api.base")?.takeIf { it.isNotBlank() } ?: return
        val query = "userId=${URLEncoder.encode(request.userId, "UTF-8")}&transId=$transId&pid=${URLEncoder.encode(request.pid, "UTF-8")}"
        thread {
            try {
                val conn = URL(base.trimEnd('/') + "/adnet/reward?" + query).openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.responseCode
                conn.disconnect()
            } catch (_: Exception) {
            }
        }.join()
    }
}

class SxwlAdRewardVerify(val isReward: Boolean)

// Stand-in for the com.sxwl.ads rewarded-video SDK (a vendor ad SDK that no registry serves): only the
// members ad/AdManager.kt calls. It serves no ads: every load reports an error, so nothing is ever ready.
package com.sxwl.ads

import android.app.Activity
import com.sxwl.ads.bean.SxwlError
import com.sxwl.ads.listener.SxwlSdkRewardListener
import com.sxwl.ads.req.SxwlRewardRequest

class SxwlReward(
    private val activity: Activity,
    private val request: SxwlRewardRequest,
    private val listener: SxwlSdkRewardListener,
) {
    val isReady: Boolean get() = false

    fun loadRewardAd() {
        listener.onLoadError(SxwlError(-1, "no ad (stand-in SDK)"), request.pid)
    }

    fun show(activity: Activity, extra: Any?) {}

    fun destroy() {}
}

class SxwlAdRewardVerify(val isReward: Boolean)

// Stand-in for the com.windmill.sdk ad-mediation SDK (a vendor ad SDK that no registry serves): only the
// member ad/AdManager.kt calls at start-up. Starting it records the app id and does nothing else.
package com.windmill.sdk

import android.content.Context

class WindMillAd private constructor() {
    var appId: String? = null
        private set

    fun startWithAppId(context: Context, appId: String) {
        this.appId = appId
    }

    companion object {
        private val shared = WindMillAd()

        @JvmStatic
        fun sharedAds(): WindMillAd = shared
    }
}

/*
 * Drives one rewarded-video ad at a time for the whole app. initSdk starts the ad SDK once;
 * loadAndShow then either shows a ready cached ad or builds a new reward object and starts loading
 * it. A single private listener passes every SDK event on to whichever lambda callbacks the caller
 * has set. All state lives in this singleton, so the reward object, the current id and the
 * callbacks are shared by every screen that uses it. Callers set the callbacks before loadAndShow,
 * and destroy and clearCallbacks release the stored activity, reward object and lambdas.
 */
package com.example.hutaoappv1.ad

import android.app.Activity
import android.content.Context
import com.example.hutaoappv1.config.AppConfig
import com.sxwl.ads.SxwlAdRewardVerify
import com.sxwl.ads.SxwlReward
import com.sxwl.ads.bean.SxwlError
import com.sxwl.ads.listener.SxwlSdkRewardListener
import com.sxwl.ads.req.SxwlRewardRequest
import com.windmill.sdk.WindMillAd

/**
 * AdManager — 广告统一管理类
 * 基于 SxwlReward + SxwlSdkRewardListener 实现激励视频
 */
object AdManager {

    private const val TAG = "AdManager"
    /**
     * Set only after startWithAppId returns without throwing, so a failed start lets the next
     * initSdk call try again.
     */
    private var isInitialized = false
    /**
     * Holds at most one reward object: loadAndShow destroys the old one before replacing it, and
     * destroy clears it.
     */
    private var sxwlReward: SxwlReward? = null

    // 广告回调接口
    var onAdLoaded: (() -> Unit)? = null
    /**
     * Both error callbacks receive the SDK's message, or a fixed fallback text when the SDK gives
     * none.
     */
    var onAdLoadError: ((String) -> Unit)? = null
    var onAdPlayStart: (() -> Unit)? = null
    var onAdPlayEnd: (() -> Unit)? = null
    /**
     * Fires only when the SDK supplies a non-null transId; a reward with a null transId reaches no
     * callback.
     */
    var onAdRewarded: ((String) -> Unit)? = null  // 传递 transId
    var onAdClosed: (() -> Unit)? = null
    var onAdPlayError: ((String) -> Unit)? = null
    var onAdClicked: (() -> Unit)? = null

    // 当前用户标识（作为 userId 传给 SxwlRewardRequest）
    private var currentGuanggaoId: String? = null
    // 当前 Activity 引用
    private var currentActivity: Activity? = null

    /**
     * 初始化 SDK
     */
    fun initSdk(context: Context) {
        // Once a start has succeeded, repeated calls do nothing.
        if (isInitialized) return
        try {
            WindMillAd.sharedAds().startWithAppId(context, AppConfig.AD_APP_ID)
            isInitialized = true
            devLog("SDK initialized with appId=${AppConfig.AD_APP_ID}")
        } catch (e: Exception) {
            // The exception is swallowed: isInitialized stays false and no callback is told.
            devLog("SDK init failed: ${e.message}")
        }
    }

    /**
     * 加载并展示激励视频广告
     * @param activity 当前 Activity
     * @param guanggaoId 广告位 ID（用于 userId 字段传递）
     */
    fun loadAndShow(activity: Activity, guanggaoId: String) {
        currentActivity = activity
        // A cached ad was requested for the previous task's id, so it is shown only for that same task.
        val sameTask = currentGuanggaoId == guanggaoId
        // Stored after the comparison, so calls with "A" then "A" can reuse the ready ad, while
        // "A" then "B" forces a fresh load.
        currentGuanggaoId = guanggaoId

        // PID 使用固定值，guanggaoId 作为 userId 传递
        val request = SxwlRewardRequest(
            AppConfig.AD_REWARD_PID,  // pid
            guanggaoId,               // userId
            null
        )

        // 检查是否有可用的广告缓存
        if (sameTask && sxwlReward?.isReady == true) {
            devLog("ad already ready, showing directly")
            // The ad is shown on the activity passed now, and no load callback fires on this path
            // because nothing is loaded.
            sxwlReward!!.show(activity, null)
            return
        }

        // 否则重新加载
        sxwlReward?.destroy()
        // Nothing in this object calls show after a fresh load, so the caller must show it, for
        // example through showIfReady once onAdLoaded fires.
        sxwlReward = SxwlReward(activity, request, rewardListener)
        devLog("loadRewardAd with pid=${AppConfig.AD_REWARD_PID}, userId=$guanggaoId")
        sxwlReward!!.loadRewardAd()
    }

    /**
     * 尝试展示已缓存的广告
     */
    fun showIfReady(activity: Activity): Boolean {
        // Unlike loadAndShow, this does not compare ids and shows whatever ad is cached; it
        // returns false when there is no reward object or it is not ready.
        sxwlReward?.let { reward ->
            if (reward.isReady) {
                reward.show(activity, null)
                return true
            }
        }
        return false
    }

    /**
     * 销毁 SxwlReward 实例（释放资源）
     */
    fun destroy() {
        // Clearing the stored id means the next loadAndShow always loads anew, even for the same
        // id; the callbacks stay set until clearCallbacks.
        sxwlReward?.destroy()
        sxwlReward = null
        currentActivity = null
        currentGuanggaoId = null
    }

    /**
     * 清除所有回调
     */
    fun clearCallbacks() {
        onAdLoaded = null
        onAdLoadError = null
        onAdPlayStart = null
        onAdPlayEnd = null
        onAdRewarded = null
        onAdClosed = null
        onAdPlayError = null
        onAdClicked = null
    }

    // ==================== 内部监听器 ====================

    private val rewardListener = object : SxwlSdkRewardListener {
        // Each listener method logs and then forwards to its matching callback; an unset callback
        // simply drops the event.
        override fun onLoadSuccess(pid: String?) {
            devLog("onLoadSuccess pid=$pid")
            onAdLoaded?.invoke()
        }

        override fun onLoadError(error: SxwlError?, pid: String?) {
            devLog("onLoadError code=${error?.code}, msg=${error?.msg}")
            onAdLoadError?.invoke(error?.msg ?: "广告加载失败")
        }

        override fun onPlayStart() {
            devLog("onPlayStart")
            onAdPlayStart?.invoke()
        }

        override fun onPlayEnd() {
            devLog("onPlayEnd")
            onAdPlayEnd?.invoke()
        }

        override fun onPlayError(error: SxwlError?, pid: String?) {
            devLog("onPlayError code=${error?.code}, msg=${error?.msg}")
            onAdPlayError?.invoke(error?.msg ?: "广告播放失败")
        }

        override fun onClicked() {
            devLog("onClicked")
            onAdClicked?.invoke()
        }

        override fun onGetRewarded(transId: String?, rewardVerify: SxwlAdRewardVerify?) {
            // isReward is only logged; the callback depends on transId alone.
            devLog("onGetRewarded transId=$transId isReward=${rewardVerify?.isReward}")
            transId?.let {
                onAdRewarded?.invoke(it)
            }
        }

        override fun onClosed() {
            devLog("onClosed")
            onAdClosed?.invoke()
        }
    }

    /**
     * 开发模式日志（当前不输出）
     */
    private fun devLog(msg: String) {}
}

// Example host for the project's ad-SDK code (com.kc.openset, com.bytedance...interact, device.identity). Nothing
// in the app calls that code: the WindMill mediation SDK loads the OSET custom adapters, and the content and Pangle
// SDKs call the rest, and none of them can be had. This example does their part and no more: it creates each
// adapter (by the class name a WindMill server config gives) and drives it as the mediation SDK does (client
// bidding: load, hear the price, report the win, show), and it starts the video-content managers, the device id and
// the interactive render. Every run writes what it hears, in order, to `events`.
package standin.adsdk

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.core.SdkInternal
import com.bytedance.sdk.openadsdk.core.model.AdInfo
import com.bytedance.sdk.openadsdk.core.ugeno.component.interact.InteractAdListener
import com.bytedance.sdk.openadsdk.core.ugeno.component.interact.InteractController
import com.kc.openset.ad.config.AdType
import com.kc.openset.video.OSETVideoContentListener
import com.kc.openset.video.OSETVideoTuBeListener
import com.kc.openset.video.VideoContentConfig
import com.kc.openset.video.VideoContentManager
import com.kc.openset.video.VideoContentResult
import com.kc.openset.video.VideoTubeConfig
import com.kc.openset.video.VideoTubeDramaMode
import com.kc.openset.video.VideoTubeManager
import com.windmill.sdk.WindMillError
import com.windmill.sdk.base.WMAdapterError
import com.windmill.sdk.custom.WMCustomAdapter
import com.windmill.sdk.custom.WMCustomInterstitialAdapter
import com.windmill.sdk.custom.WMCustomNativeAdapter
import com.windmill.sdk.custom.WMCustomRewardAdapter
import com.windmill.sdk.custom.WMCustomSplashAdapter
import com.windmill.sdk.models.AdInfo as WMAdInfo
import com.windmill.sdk.models.BidPrice
import com.windmill.sdk.natives.WMNativeAdData
import device.identity.DeviceIdManager

class AdSdkExample(private val activity: Activity) {
    val events = mutableListOf<String>()

    /** The last VideoContentResult a video-content or short-drama load gave. */
    var videoResult: VideoContentResult? = null
        private set

    // --- the mediation SDK: the OSET custom adapters ---

    private fun <T : WMCustomAdapter> create(name: String, onLoaded: (T) -> Unit): T {
        @Suppress("UNCHECKED_CAST")
        val adapter = Class.forName("$ADAPTERS.$name").getDeclaredConstructor().newInstance() as T
        adapter.biddingType = CLIENT_BIDDING
        adapter.channelId = OSET_CHANNEL
        var price = ""
        adapter.setListener { _, event, data ->
            events += when (data) {
                null -> event
                is BidPrice -> "$event:${data.price}".also { price = data.price }
                is WMAdapterError -> "$event:${data.errorCode}:${data.message}"
                is List<*> -> "$event:${data.size}"
                is WMNativeAdData -> event
                else -> "$event:$data"
            }
            if (event == "loadSuccess") {
                adapter.notifyBiddingResult(true, price, mapOf("bidding_channel" to "OSET", "bidding_ecpm" to price))
                onLoaded(adapter)
            }
        }
        return adapter
    }

    private fun server(placementId: String, customInfo: String? = null): Map<String, Any> =
        if (customInfo == null) mapOf("placementId" to placementId)
        else mapOf("placementId" to placementId, "custom_info" to customInfo)

    fun splash(placementId: String, container: ViewGroup, context: Context = activity): WMCustomSplashAdapter =
        create<WMCustomSplashAdapter>("OSETCustomToBidSplashAdapter") { it.showAd(activity, container, emptyMap()) }
            .also { it.loadAd(context, container, emptyMap(), server(placementId)) }

    fun interstitial(placementId: String, context: Context = activity): WMCustomInterstitialAdapter =
        create<WMCustomInterstitialAdapter>("OSETCustomToBidInterstitialAdapter") { it.showAd(activity, HashMap(), emptyMap()) }
            .also { it.loadAd(context, emptyMap(), server(placementId)) }

    fun reward(placementId: String, context: Context = activity): WMCustomRewardAdapter =
        create<WMCustomRewardAdapter>("OSETCustomToBidRewardAdapter") { it.showAd(activity, HashMap(), emptyMap()) }
            .also { it.loadAd(context, emptyMap(), server(placementId)) }

    /** The native ads go to the app as WMNativeAdData: it listens, renders and places the express view. */
    fun native(placementId: String, container: ViewGroup, express: Boolean = true): WMCustomNativeAdapter =
        create<WMCustomNativeAdapter>("OSETCustomToBidNativeAdapter") { adapter ->
            adapter.nativeAdDataList?.forEach { ad ->
                ad.setInteractionListener(appListener)
                ad.render()
                ad.expressAdView?.let { container.addView(it) }
            }
        }.also { it.loadAd(activity, emptyMap(), server(placementId, """{"isExpressAd":$express}""")) }

    /** The errors the app heard from native ads, in order. */
    val nativeErrors = mutableListOf<WindMillError>()

    private val appListener = object : WMNativeAdData.NativeAdInteractionListener {
        override fun onADExposed(adInfo: WMAdInfo) { events += "app:exposed" }
        override fun onADClicked(adInfo: WMAdInfo) { events += "app:clicked" }
        override fun onADRenderSuccess(adInfo: WMAdInfo, view: View, width: Float, height: Float) { events += "app:rendered" }
        override fun onADError(adInfo: WMAdInfo, error: WindMillError) {
            nativeErrors += error
            events += "app:error:${error.errorCode}:${error.message}"
        }
    }

    // --- the content SDK's host: video content and short drama ---

    fun videoContent(sceneId: String, adType: AdType = AdType.AD_TYPE_VIDEO_CONTENT_RECOMMEND): VideoContentManager =
        VideoContentManager(VideoContentConfig(sceneId, adType), object : OSETVideoContentListener {
            override fun onLoadFail(code: String, message: String) { events += "loadFail:$code" }
            override fun onLoadSuccess(result: VideoContentResult) { videoResult = result; events += "loadSuccess" }
            override fun onVideoStart(contentType: Int, contentId: String, position: Int) { events += "start:$position" }
            override fun onVideoPause(contentType: Int, contentId: String, position: Int) { events += "pause:$position" }
            override fun onVideoResume(contentType: Int, contentId: String, position: Int) { events += "resume:$position" }
            override fun onVideoComplete(contentType: Int, contentId: String, position: Int) { events += "complete:$position" }
            override fun onVideoPlayError(contentType: Int, contentId: String, position: Int, code: String, message: String) {
                events += "error:$position:$code"
            }
        }).also { it.loadContent() }

    fun drama(sceneId: String, rewardPosId: String, userId: String, free: Int, unlock: Int): VideoTubeManager {
        val config = VideoTubeConfig.VideoTubeConfigBuilder()
            .setSceneId(sceneId)
            .setAdType(AdType.AD_TYPE_VIDEO_CONTENT_TUBE)
            .setPosId(rewardPosId)
            .setUserId(userId)
            .setFreeEpisodeCount(free)
            .setUnlockEpisodeCount(unlock)
            .setDramaMode(VideoTubeDramaMode.HOME)
            .build()
        return VideoTubeManager(activity, config, object : OSETVideoTuBeListener {
            override fun onLoadFail(code: String, message: String) { events += "loadFail:$code" }
            override fun onLoadSuccess(result: VideoContentResult) { videoResult = result; events += "loadSuccess" }
            override fun unlockSuccess() { events += "unlockSuccess" }
            override fun unlockFail(code: String, message: String) { events += "unlockFail:$code" }
        }).also { it.load() }
    }

    // --- the device id ---

    fun deviceId(): String? = DeviceIdManager.getInstance(activity).deviceId

    // --- the Pangle SDK: the interactive layer of an ad ---

    fun interact(ad: AdInfo, container: ViewGroup, content: View): InteractController {
        SdkInternal.init(activity)
        return InteractController(ad, true, InteractAdListener { events += "renderFail" }).also { it.render(container, content) }
    }

    companion object {
        const val ADAPTERS = "com.kc.openset.third.custom.tobid"
        const val CLIENT_BIDDING = 1
        const val OSET_CHANNEL = 61
    }
}

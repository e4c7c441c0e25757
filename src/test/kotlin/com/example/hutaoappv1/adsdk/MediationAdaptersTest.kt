/*
 * Exercises the OSET custom adapters through AdSdkExample, which plays the mediation SDK's side
 * and records every callback it receives as a string in host.events. StandInInventory decides what
 * each placement id returns: offer sets a price, refuse sets a load error and failShow sets a show
 * error. Its lookup exposes the bid result the adapter reported back. It is static and cleared
 * after each test. Splash and native ads show inside screen, while interstitial and reward ads
 * show on their own. Ad views are found through the "oset_ad" and "oset_ad_close" tags.
 */
package com.example.hutaoappv1.adsdk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.kc.openset.StandInInventory
import com.kc.openset.third.custom.tobid.OSETCustomToBidRewardAdapter
import com.windmill.sdk.WindMillError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.adsdk.AdSdkExample

/** Job 1: the OSET custom adapters under the WindMill mediation SDK (its part played by AdSdkExample). */
@RunWith(RobolectricTestRunner::class)
class MediationAdaptersTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val screen = FrameLayout(activity).also { activity.setContentView(it) }
    private val host = AdSdkExample(activity)

    @After
    fun clear() = StandInInventory.clear()

    private fun tap(tag: String) = activity.window.decorView.findViewWithTag<View>(tag).performClick()

    /**
     * The click goes to the first child of the "oset_ad" group, not to the group itself.
     */
    private fun tapAd() = activity.window.decorView.findViewWithTag<ViewGroup>("oset_ad").getChildAt(0).performClick()

    @Test
    fun eachAdTypeLoadsReportsItsPriceShowsAndCallsBack() {
        StandInInventory.offer("splash", 1500)
        host.splash("splash", screen)
        // The splash shows only after the main looper runs, so the idle has to come before the
        // tap.
        shadowOf(Looper.getMainLooper()).idle()
        tapAd()
        tap("oset_ad_close")
        // The adapter reports the offered price before loadSuccess. After the show, lookup reports
        // the bid as won at that same price, 1500.
        assertEquals(listOf("bidPrice:1500", "loadSuccess", "show", "click", "close"), host.events)
        assertEquals(true, StandInInventory.lookup("splash").bidWon)
        assertEquals(1500.0, StandInInventory.lookup("splash").bid.price, 0.0)

        host.events.clear()
        StandInInventory.offer("inter", 300)
        host.interstitial("inter")
        tapAd()
        tap("oset_ad_close")
        assertEquals(listOf("bidPrice:300", "loadSuccess", "show", "click", "close"), host.events)

        host.events.clear()
        StandInInventory.offer("reward", 800)
        val reward = host.reward("reward")
        tap("oset_ad_close")
        // A reward ad completes playback and grants the reward before close without any tap, and
        // it is no longer ready afterwards.
        assertEquals(listOf("bidPrice:800", "loadSuccess", "show", "playComplete", "reward:true", "close"), host.events)
        assertFalse(reward.isReady)

        host.events.clear()
        StandInInventory.offer("native", 120)
        host.native("native", screen)
        tapAd()
        // The app's own listener entries, prefixed "app:", interleave with the mediation
        // callbacks. The app hears render and exposure before the mediation SDK hears show, and it
        // hears the click before the mediation click.
        assertEquals(listOf("bidPrice:120", "loadSuccess:1", "app:rendered", "app:exposed", "show", "app:clicked", "click"), host.events)
        assertTrue(StandInInventory.lookup("native").bidWon!!)
    }

    @Test
    fun failuresReachTheMediationSdkWithTheOsetCodeOrTheAdapterCode() {
        val load = WindMillError.ERROR_AD_ADAPTER_LOAD.errorCode
        val play = WindMillError.ERROR_AD_ADAPTER_PLAY.errorCode
        // A numeric OSET code such as 40020 is passed through unchanged. A non-numeric one such as
        // "E_NET" is replaced by the adapter-load code, and the message is kept.
        StandInInventory.refuse("numeric", "40020", "frequency capped")
        StandInInventory.refuse("text", "E_NET", "timeout")
        host.reward("numeric")
        host.reward("text")
        // An unknown placement id yields 70040, with a message that names the position.
        host.interstitial("nothing")
        // An application context instead of an Activity fails with the adapter-load code.
        host.reward("any", activity.applicationContext)
        // With express = false the load fails with the adapter-load code, not with the 40020 that
        // the "numeric" placement was refused with.
        host.native("numeric", screen, express = false)
        assertEquals(
            listOf(
                "loadFail:40020:frequency capped",
                "loadFail:$load:timeout",
                "loadFail:70040:no ad for position nothing",
                "loadFail:$load:activity is not instance Activity",
                "loadFail:$load:self-render native ads are not served by the stand-in numeric",
            ),
            host.events,
        )

        host.events.clear()
        StandInInventory.offer("broken", 10)
        StandInInventory.failShow("broken", "50001", "player error")
        // failShow lets the load succeed and makes the show fail. The reward ad reports this as
        // playError and the splash as showError, both carrying the OSET code 50001.
        host.reward("broken")
        host.splash("broken", screen)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf("bidPrice:10", "loadSuccess", "playError:50001:player error", "bidPrice:10", "loadSuccess", "showError:50001:player error"),
            host.events,
        )
        // a shown ad is used up: showing it again is a play error
        host.events.clear()
        StandInInventory.offer("once", 10)
        val once = host.reward("once")
        host.events.clear()
        // A second showAd on an ad that has already been shown reports the adapter-play code
        // instead of showing again.
        once.showAd(activity, HashMap(), emptyMap())
        assertEquals(listOf("playError:$play:mRewardAd is null or not Usable"), host.events)
    }

    @Test
    fun theHigherOfWaterfallAndBiddingPriceIsReportedAsTheWin() {
        StandInInventory.offer("bid", 100)
        val adapter = host.reward("bid") as OSETCustomToBidRewardAdapter
        // On a win the higher of bidding_ecpm and waterfall_ecpm is reported. Here an empty
        // bidding price loses to 12.5, so the waterfall channel gdt is reported, with isBidding
        // false.
        adapter.notifyBiddingResult(true, "", mapOf("bidding_channel" to "csj", "bidding_ecpm" to "", "waterfall_ecpm" to "12.5", "waterfall_channel" to "gdt"))
        StandInInventory.lookup("bid").let { assertEquals(true, it.bidWon); assertFalse(it.bid.isBidding); assertEquals(12.5, it.bid.price, 0.0); assertEquals("gdt", it.bid.adnName) }
        // On a tie, 12.5 against 12.5, the bidding side is taken: isBidding is true and the
        // channel is csj.
        adapter.notifyBiddingResult(true, "", mapOf("bidding_channel" to "csj", "bidding_ecpm" to "12.5", "waterfall_ecpm" to "12.5", "waterfall_channel" to "gdt"))
        StandInInventory.lookup("bid").let { assertTrue(it.bid.isBidding); assertEquals("csj", it.bid.adnName) }
        // A loss reports winner_ecpm and winner_channel, here 30 from ks, with bidWon false.
        adapter.notifyBiddingResult(false, "30", mapOf("winner_ecpm" to "30", "winner_channel" to "ks"))
        StandInInventory.lookup("bid").let { assertEquals(false, it.bidWon); assertEquals(30.0, it.bid.price, 0.0); assertEquals("ks", it.bid.adnName) }
        // After destroyAd a further result is not forwarded, so bidWon stays false from the
        // earlier loss.
        adapter.destroyAd()
        adapter.notifyBiddingResult(true, "", null)
        assertEquals(false, StandInInventory.lookup("bid").bidWon)
    }

    @Test
    fun aNativeRenderErrorGivesTheAppItsOwnErrorAndLeavesTheSharedConstantAlone() {
        val shared = WindMillError.ERROR_AD_ADAPTER_PLAY.message
        StandInInventory.offer("n1", 5)
        StandInInventory.failShow("n1", "301", "no view")
        StandInInventory.offer("n2", 5)
        StandInInventory.failShow("n2", "x", "bad size")
        // Both placements load and then fail to render. "301" is numeric and passed on. "x" is not
        // numeric, so the show error falls back to ERROR_AD_PLAY's code.
        host.native("n1", screen)
        host.native("n2", screen)
        // nativeErrors holds what the app's listener received. Each message is built as "code :
        // <code> msg : <message>" under ERROR_AD_ADAPTER_PLAY's code, while the shared constant
        // keeps its own message.
        val (first, second) = host.nativeErrors
        assertEquals("code : 301 msg : no view", first.message)
        assertEquals("code : x msg : bad size", second.message)
        assertEquals(WindMillError.ERROR_AD_ADAPTER_PLAY.errorCode, first.errorCode)
        assertEquals(shared, WindMillError.ERROR_AD_ADAPTER_PLAY.message)
        assertTrue(host.events.contains("showError:301:奇点渲染广告失败:no view"))
        assertTrue(host.events.contains("showError:${WindMillError.ERROR_AD_PLAY.errorCode}:奇点渲染广告失败:bad size"))
        // A failed render leaves no ad view in screen.
        assertNull(screen.findViewWithTag<View>("oset_ad"))
    }
}

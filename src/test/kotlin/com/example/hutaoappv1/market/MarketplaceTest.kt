/*
 * Drives the profile tab's points features in MainActivity against the shared TestServer:
 * exchanging goods in the V2 and classic marketplace, the points log, ad tasks, redeem codes and
 * video rewards. Each test logs in a fresh user with a chosen balance, opens a row from 我的 and
 * checks both the screens and the server's user points, orders and records. Some tests switch the
 * app style to CLASSIC while a page is open. backToV2 runs after every test, passing or not, so
 * the next one starts in V2. Helpers wait for text, press back through the activity's dispatcher
 * and walk the V2 exchange up to its order page.
 */
package com.example.hutaoappv1.market

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.ad.AdManager
import com.example.hutaoappv1.account.prepareIoLoopers
import com.example.hutaoappv1.account.releaseIoLoopers
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.data.model.AppStyleVersion
import com.example.hutaoappv1.data.model.AppStyleVersionStore
import com.example.hutaoappv1.reader3.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import standin.server.User
import standin.server.addRedeemCode

/** The points jobs from the profile tab: marketplace (V2 and classic), ad goods, points log, redeem codes, video rewards. */
@RunWith(RobolectricTestRunner::class)
class MarketplaceTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun backToV2() = AppStyleVersionStore.setVersion(AppStyleVersion.V2)

    private fun loginWithPoints(points: Int): User {
        // A nanoTime email keeps users apart on the shared server; the balance is set directly on
        // the server's user.
        val user = server.users.create("m${System.nanoTime()}@example.com", "secret1", "集市书友").also { it.points = points }
        // Login is applied on the UI thread, where the screens read the session.
        rule.runOnUiThread {
            UserSession.onLoginSuccess(server.users.issueToken(user), mapOf("uid" to user.uid, "nickname" to user.nickname))
        }
        return user
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(timeoutMillis = 30_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun open(row: String) {
        rule.onNode(hasText("我的")).performClick()
        waitFor(row)
        // Scrolls first because the row can lie below the visible part of the profile.
        rule.onNodeWithText(row).performScrollTo().performClick()
    }

    /** The marketplace, in the classic style: the style is read while it is open, and the classic screens take over. */
    private fun openClassicMarketplace() {
        open("积分商城")
        waitFor("书友福袋")
        // The switch happens while the marketplace is open; 我的订单 showing confirms the classic
        // screen took over.
        rule.runOnUiThread { AppStyleVersionStore.setVersion(AppStyleVersion.CLASSIC) }
        waitFor("我的订单")
    }

    /**
     * Goes through the activity's back dispatcher, as a system back press would.
     */
    private fun back() = rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** On the V2 marketplace home: [goods] is exchanged and its order opens. */
    private fun exchange(goods: String) {
        waitFor(goods)
        rule.onNodeWithText(goods).performClick()
        waitFor("立即兑换")
        rule.onNodeWithText("立即兑换").performClick()
        // 确认 answers the confirmation that follows 立即兑换.
        rule.onNodeWithText("确认").performClick()
        waitFor("订单号", substring = true)
    }

    @Test
    fun exchangeWithPointsOpensTheOrderAndTheLogShowsIt() {
        val user = loginWithPoints(100)
        open("积分商城")
        waitFor("书友福袋")
        rule.onNodeWithText("我的星星 100").assertExists()
        exchange("书友福袋")
        // paid 20, the bag delivered 30
        assertEquals(110, user.points)
        // Exactly one order for this user is expected on the server.
        assertEquals(1, server.market.orders.count { it.uid == user.uid })

        back()
        back()
        waitFor("星星明细")
        rule.onNodeWithText("星星明细").performClick()
        waitFor("兑换 书友福袋")
        // With the 支出 filter only spending is listed, so the 到账 income entry goes and the -20
        // entry stays.
        rule.onNodeWithText("支出").performClick()
        rule.waitUntil(30_000) {
            rule.onAllNodesWithText("书友福袋 到账").fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodesWithText("-20").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun exchangingAGoodsThatDeliversAnItemOpensItsOrder() {
        val user = loginWithPoints(100)
        open("积分商城")
        // the order delivers {"type":"item","value":"avatar_frame_qingyun"}, no stars
        exchange("头像框·青云")
        // The balance goes from 100 to 0, so this goods costs the whole 100 and credits no stars.
        assertEquals(0, user.points)
    }

    @Test
    fun aCachedAdIsShownOnlyForItsOwnTask() {
        val user = loginWithPoints(0)
        // Two tasks for the same user and the same first goods of goods_type 3, told apart only by
        // their ids.
        val first = server.market.let { m -> standin.server.MarketState.AdTask("adA${System.nanoTime()}", user.uid, m.goods.first { it.goods_type == 3 }) }
        val second = standin.server.MarketState.AdTask("adB${System.nanoTime()}", user.uid, first.goods)
        server.market.adTasks[first.guanggaoId] = first
        server.market.adTasks[second.guanggaoId] = second
        rule.runOnUiThread {
            AdManager.clearCallbacks()
            // The first task loads with no onAdLoaded callback, so nothing shows it.
            AdManager.loadAndShow(rule.activity, first.guanggaoId) // loads, nobody shows it
            // From here a loaded ad is shown as soon as it is ready, which happens while the
            // second task loads.
            AdManager.onAdLoaded = { AdManager.showIfReady(rule.activity) }
            AdManager.loadAndShow(rule.activity, second.guanggaoId)
            AdManager.clearCallbacks()
        }
        // Only the shown task gets a transId, so the first task's cached ad was not shown for the
        // second.
        assertNotNull(second.transId)
        assertEquals(null, first.transId)
    }

    @Test
    fun aRedeemCodeIsRedeemedOnceAndAnUnknownOneIsRefused() {
        val user = loginWithPoints(0)
        // The code is unique per user and worth 50 points.
        server.addRedeemCode("HT-${user.uid}", 50)
        open("兑换码")
        waitFor("暂无兑换记录")
        rule.onNode(hasSetTextAction()).performTextInput("HT-${user.uid}")
        rule.onNodeWithText("立即兑换").performClick()
        rule.waitUntil(30_000) { user.points == 50 }
        waitFor("兑换成功")
        rule.onNode(hasSetTextAction()).performTextInput("NOPE")
        rule.onNodeWithText("立即兑换").performClick()
        // Two records, the success and the refused NOPE, while the balance stays at 50.
        rule.waitUntil(30_000) { server.market.redeemRecords[user.uid]?.size == 2 }
        assertEquals(50, user.points)
        // The 失败 filter lists only refused codes.
        rule.onNodeWithText("失败").performClick()
        waitFor("兑换码无效")
    }

    @Test
    fun watchingAVideoPaysTheFirstStep() {
        val user = loginWithPoints(0)
        open("看视频领奖励")
        waitFor("今日已观看 0/3")
        rule.onNodeWithText("观看广告领奖励").performClick()
        waitFor("奖励已到账")
        rule.onNodeWithText("5 星星").assertExists()
        assertEquals(5, user.points)
    }

    @Test
    fun classicMarketplaceExchangesByWatchingAnAd() {
        val user = loginWithPoints(0)
        openClassicMarketplace()
        waitFor("看广告领星星")
        rule.onNodeWithText("看广告领星星").performClick()
        rule.waitForText("观看广告领取")
        rule.onNodeWithText("观看广告领取").performClick()
        // the ad is loaded and shown once the screen has taken the new task: let it run
        rule.waitUntil(30_000) { rule.waitForIdle(); server.market.orders.any { it.uid == user.uid } }
        // the ad goods delivered its 10 stars
        rule.waitUntil(30_000) { user.points == 10 }
    }

    @Test
    fun classicExchangeWithPointsThenItsOrderUnderItsStatus() {
        val user = loginWithPoints(100)
        openClassicMarketplace()
        waitFor("书友福袋")
        rule.onNodeWithText("书友福袋").performClick()
        waitFor("立即兑换")
        rule.onNodeWithText("立即兑换").performClick()
        rule.onNodeWithText("确认").performClick()
        waitFor("订单号", substring = true)
        // 100 - 20 paid + 30 delivered = 110, the same as in V2.
        assertEquals(110, user.points)
        back()
        back()
        // back home: the exchange's summary, and the balance refreshed after it
        waitFor("兑换成功")
        rule.onNodeWithText("确认").performClick()
        waitFor("我的星星 110")
        // the home is still settling after its reload, and a tap can be lost: tap until the orders open
        rule.waitUntil(30_000) {
            // Taps only while 待发货 is absent, so an opened orders page is not tapped again.
            if (rule.onAllNodesWithText("待发货").fetchSemanticsNodes().isEmpty()) rule.onNodeWithText("我的订单").performClick()
            rule.waitForIdle()
            rule.onAllNodesWithText("待发货").fetchSemanticsNodes().isNotEmpty()
        }
        waitFor("书友福袋")
        rule.onAllNodesWithText("已完成").onFirst().performClick() // the tab, above the order that says it too
        waitFor("书友福袋")
        rule.onNodeWithText("书友福袋").performClick()
        waitFor("订单详情")
        rule.onNodeWithText("订单号", substring = true).assertExists()
        back()
        waitFor("待发货")
        rule.onNodeWithText("待发货").performClick()
        // The order is completed, so the pending tab is empty.
        waitFor("暂无订单")
    }

    @Test
    fun aTimedGoodsUnlocksWhenItsCountdownEndsAndIsExchanged() {
        val user = loginWithPoints(100)
        val timed = server.market.goods.first { it.goods_name == "限时礼包" }
        val saleStart = timed.saleStartMillis
        // on sale in 3 s, on a whole second as the server's start_time gives it
        timed.saleStartMillis = (System.currentTimeMillis() / 1000 + 3) * 1000
        // The finally block restores the shared goods' start time, even when the test fails.
        try {
            open("积分商城")
            waitFor("书友福袋")
            // Scrolls the home list until the timed goods is reached.
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("限时礼包"))
            rule.onNodeWithText("限时礼包").performClick()
            waitFor("距开售", substring = true)
            // the countdown ticks on the main looper; the server's answer said not yet on sale
            rule.waitUntil(30_000) {
                // Each poll advances the main looper 1 s so the countdown reaches zero.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                rule.onAllNodesWithText("立即兑换").fetchSemanticsNodes().isNotEmpty()
            }
            rule.onNodeWithText("立即兑换").performClick()
            rule.onNodeWithText("确认").performClick()
            waitFor("订单号", substring = true)
            // The balance ends 30 above where it started.
            assertEquals(130, user.points)
        } finally {
            timed.saleStartMillis = saleStart
        }
    }

    @Test
    fun classicVideoRewardPaysTheFirstStep() {
        val user = loginWithPoints(0)
        open("看视频领奖励")
        waitFor("今日已观看 0/3")
        // like the marketplace, the style is read while the page is open
        rule.runOnUiThread { AppStyleVersionStore.setVersion(AppStyleVersion.CLASSIC) }
        waitFor("观看广告")
        rule.onNodeWithText("观看广告").performClick()
        waitFor("奖励已到账")
        assertEquals(5, user.points)
        rule.onNodeWithText("好的").performClick()
        // The watched count moves from 0/3 to 1/3.
        waitFor("今日已观看 1/3")
    }

    @Test
    fun anExpiredLoginOnTheVideoTasksLogsOutAndOpensLogin() {
        // the answer resumes on an IO worker under the test's dispatcher, where the toast needs a Looper
        prepareIoLoopers()
        try {
            loginWithPoints(0)
            open("看视频领奖励")
            waitFor("今日已观看 0/3")
            // Revoking the token on the server makes the next request come back as an expired
            // login.
            server.users.revoke(UserSession.token)
            rule.onNodeWithText("观看广告领奖励").performClick()
            // The login screen's 忘记密码？ shows, and the session must be logged out.
            waitFor("忘记密码？")
            assertFalse(UserSession.isLoggedIn)
        } finally {
            releaseIoLoopers()
        }
    }
}

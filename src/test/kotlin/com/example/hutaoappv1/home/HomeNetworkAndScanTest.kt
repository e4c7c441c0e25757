/*
 * Runs MainActivity against the shared test server to cover four paths. A book opened by parsed ID
 * gains a chapter on refresh and toggles on the bookshelf. The network banner, driven directly
 * through NetworkBannerState, clears on retry and opens its lost page. A full outage of the
 * builtin domains makes ApiDomainManager fetch the lost page from the backup API. QR images
 * generated with ZXing and written to the cache dir are fed through the album picker and also
 * decoded directly by decodeQrContentFromImage.
 */
package com.example.hutaoappv1.home

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.im.ImQrCodeRoutes
import com.example.hutaoappv1.network.domain.ApiDomainManager
import com.example.hutaoappv1.network.domain.DomainDebugController
import com.example.hutaoappv1.network.domain.NetworkBannerState
import com.example.hutaoappv1.ui.screens.decodeQrContentFromImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.server.Chapter
import standin.server.home
import standin.server.reader

/** Book detail's chapter refresh, the network banner and lost page, and scanning a QR image. */
@RunWith(RobolectricTestRunner::class)
class HomeNetworkAndScanTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Clicks the first node that both has exactly this text and is clickable; the hasClickAction
     * filter skips plain labels that carry the same text.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

    /**
     * Waits up to 30 seconds until no node shows this text, and fails with a timeout otherwise.
     */
    private fun gone(text: String) = rule.waitUntil(30_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun aParsedBookIdOpensDetailWhereRefreshAndTheBookshelfButtonWork() {
        // A third chapter is published at the source before the app loads. The detail therefore
        // first lists 2 chapters, and the refresh reports one new, giving 3.
        server.reader.publishAtSource(1003, Chapter(100399, "第三章 着陆", "舱门打开。"))
        rule.logInNewUser("refresher")
        // The first text field on the home screen takes the book ID 1003, which the 解析 button then
        // parses.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("1003")
        click("解析")
        rule.waitForText("目录（2章）")
        click("刷新章节")
        rule.waitForText("刷新成功，新增1章")
        rule.waitForText("目录（3章）")
        click("加入书架")
        rule.waitForText("已加入书架")
        click("移出书架")
        rule.waitForText("已移出书架")
        rule.waitForText("加入书架")
    }

    @Test
    fun theBannerRetriesAndTheLostPageOpensFromItsButton() {
        rule.runOnUiThread { NetworkBannerState.showServerUnavailable() }
        rule.waitForText("服务器暂时无法连接")
        click("重试")
        // the stand-in answers ping.php, so the probe finds the pool healthy and clears the banner
        gone("服务器暂时无法连接")
        rule.runOnUiThread { NetworkBannerState.showLost("查看说明", "服务维护中", "<p>稍后再试</p>") }
        click("查看说明")
        rule.waitForText("服务维护中")
        rule.onNode(hasContentDescription("返回")).performClick()
        gone("服务维护中")
        rule.runOnUiThread { NetworkBannerState.clear() }
    }

    @Test
    fun withEveryDomainDownTheBackupApiHandsOutTheLostPage() {
        // The server object is shared by every test, so its home state is changed under its own
        // monitor and lostPage is reset in the finally block.
        synchronized(server.home) {
            server.home.backupDomains.clear()
            server.home.lostPage = Triple("维护公告", "连接异常，点击查看", "<p>维护中</p>")
        }
        try {
            // the device is online; the debug panel's outage, then the banner's retry: no builtin
            // domain answers, so the backup API is asked
            val cm = rule.activity.getSystemService(ConnectivityManager::class.java)!!
            // Robolectric's ConnectivityManager shadow reports a fresh capabilities object with
            // only NET_CAPABILITY_INTERNET for the active network.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            })
            // runBlocking returns only once manualRefresh has completed, so the refresh has run
            // before the wait for the banner text starts.
            DomainDebugController.simulateAllBuiltinDown()
            runBlocking { ApiDomainManager.manualRefresh() }
            rule.waitForText("连接异常，点击查看")
            click("连接异常，点击查看")
            rule.waitForText("维护公告")
        } finally {
            // Runs even when an assertion above fails, so later tests see no lost page, no
            // simulated outage and freshly probed builtin domains.
            server.home.lostPage = null
            DomainDebugController.clearSimulated()
            runBlocking { ApiDomainManager.probeBuiltinAll() }
        }
    }

    @Test
    fun aFriendQrCodePickedFromTheAlbumOpensTheProfile() {
        // The content is built with ImQrCodeRoutes' own builder, so the image carries exactly the
        // friend-add format the app parses, here for uid 7.
        val uri = qrImage(ImQrCodeRoutes.buildFriendAddContent("7"))
        rule.onNode(hasContentDescription("扫一扫")).performClick()
        // the album button is the round button above its label
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("相册"))).onLast().performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        // Drains the shadow's queue of activities started for a result until a GET_CONTENT intent
        // appears. generateSequence stops at the first null, so an empty queue ends in the error
        // below.
        val request = generateSequence { shadow.nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_GET_CONTENT }
            ?: error("no album request among started activities")
        // Answers the picker as if the QR file had been chosen; the scan screen's album label
        // disappearing shows the result was handled.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        gone("相册")
    }

    @Test
    fun decodingFindsTheQrContentAndNothingInAPlainImage() = runBlocking {
        val context = rule.activity
        // Decoding a generated code must return its text unchanged.
        assertEquals("hutaoapp://friend/add?uid=42", decodeQrContentFromImage(context, qrImage("hutaoapp://friend/add?uid=42")))
        val blank = File(context.cacheDir, "blank.png")
        // A 64x64 all-white PNG contains no code, so decoding must return null.
        blank.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertNull(decodeQrContentFromImage(context, Uri.fromFile(blank)))
    }

    /**
     * Renders a 240x240 QR matrix pixel by pixel, black for set modules and white otherwise,
     * stores it as a PNG in the cache dir and returns a file Uri. The file name uses the content's
     * hashCode, so the same content overwrites the same file.
     */
    private fun qrImage(content: String): Uri {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 240, 240)
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val file = File(rule.activity.cacheDir, "qr-${content.hashCode()}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }
}

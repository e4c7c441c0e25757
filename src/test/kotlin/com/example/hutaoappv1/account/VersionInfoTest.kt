package com.example.hutaoappv1.account

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.update.AppUpdateCheckResult
import com.example.hutaoappv1.update.AppUpdateManager
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.server.StandInServer
import standin.server.account
import standin.server.serveFile

/** The profile's settings row: version info with the update check, the log upload and the security self-test. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
@OptIn(ExperimentalTestApi::class)
class VersionInfoTest {
    private val server = TestServer.server

    // A standard test dispatcher, so a screen's coroutine resumes on the main thread after its
    // network call (the default unconfined one resumes on the IO thread, where a toast can't show).
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(effectContext = StandardTestDispatcher())

    @After
    fun noUpdateLeftOver() {
        server.latestVersion = StandInServer.LatestVersion()
        AppUpdateManager.clearUpdateState()
    }

    /** A tap; a control scrolled off the small screen is pressed through its click action. */
    private fun SemanticsNodeInteraction.tap() {
        if (runCatching { assertIsDisplayed() }.isSuccess) performClick() else performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().tap()

    private fun waitForText(text: String) = rule.waitUntil(timeoutMillis = 10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openVersionInfo() {
        click("我的")
        click("设置")
        waitForText("版本信息")
    }

    /** A newer build on the stand-in: its APK served for download, with its checksum. */
    private fun publishUpdate(): ByteArray {
        val apk = "new build 3.1.4".toByteArray()
        server.serveFile("/download/hutao-314.apk", apk, "application/vnd.android.package-archive")
        server.latestVersion = StandInServer.LatestVersion(
            versionCode = 314, versionName = "3.1.4", content = "修复问题",
            upgradeUrl = "${server.baseUrl}download/hutao-314.apk", packageSize = apk.size.toLong(),
            packageSha256 = StandInServer.sha256Hex(String(apk))
        )
        return apk
    }

    @Test
    fun aManualCheckFindsTheUpdateAndHandsTheDownloadToTheInstaller() {
        val apk = publishUpdate()
        openVersionInfo()
        click("检查更新")
        waitForText("发现新版本 3.1.4")
        click("立即更新")
        var install: Intent? = null
        rule.waitUntil(timeoutMillis = 10_000) {
            install = shadowOf(rule.activity.application).nextStartedActivity
            install != null
        }
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install!!.action)
        assertEquals("com.example.hutaoappv1.TTFileProvider", install!!.data!!.authority)
        val path = AppUpdateManager.uiState.value.apkFilePath!!
        assertTrue(java.io.File(path).readBytes().contentEquals(apk))
    }

    @Test
    fun aPostponedUpdateStaysQuietUntilTheUserAsks() {
        publishUpdate()
        openVersionInfo()
        click("检查更新")
        waitForText("发现新版本 3.1.4")
        click("稍后再说")
        rule.waitUntil { rule.onAllNodes(hasText("发现新版本 3.1.4")).fetchSemanticsNodes().isEmpty() }
        assertEquals(AppUpdateCheckResult.POSTPONED, runBlocking { AppUpdateManager.checkVersion() })
        assertEquals(AppUpdateCheckResult.UPDATE_AVAILABLE, runBlocking { AppUpdateManager.checkVersion(true) })
    }

    @Test
    fun uploadTheAppLog() {
        openVersionInfo()
        click("上传日志")
        waitForText("日志已上传，编号：")
        val id = server.account.logs.keys.single { rule.onAllNodes(hasText("编号：$it", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("3.1.3", server.account.logs.getValue(id)["app_version"])
    }

    @Test
    fun theSecuritySelfTestShakesHandsAndLogsIn() {
        server.users.create("50001@qq.com", "selftest", "自检用户")
        openVersionInfo()
        click("安全自检")
        click("执行握手")
        waitForText("握手结果 = 成功")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("50001")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("selftest")
        click("登录测试")
        waitForText("Token 已保存")
    }
}

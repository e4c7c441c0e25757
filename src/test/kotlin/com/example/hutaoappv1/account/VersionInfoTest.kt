/*
 * Tests the update check, log upload and security self-test reached from the profile's 设置 page.
 * publishUpdate puts a newer build on the server with its size and SHA-256; openVersionInfo first
 * waits out the check MainActivity runs at launch. @After resets the server's latest version and,
 * on the UI thread, the update state, so a published update does not carry into the next test.
 */
package com.example.hutaoappv1.account

import android.content.Intent
import androidx.compose.ui.test.hasText
import com.example.hutaoappv1.update.AppUpdateCheckResult
import com.example.hutaoappv1.update.AppUpdateManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.server.StandInServer
import standin.server.account
import standin.server.serveFile

/** App update (at launch and by hand), the log upload and the security self-test, from the profile's settings row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class VersionInfoTest : AccountUiTest() {
    @After
    fun noUpdateLeftOver() {
        server.latestVersion = StandInServer.LatestVersion()
        rule.runOnUiThread { AppUpdateManager.clearUpdateState() }
    }

    private fun openVersionInfo() {
        rule.waitUntil(timeoutMillis = 30_000) { !AppUpdateManager.uiState.value.isChecking } // the launch check
        rule.openProfileTab()
        rule.click("设置")
        rule.waitForText("版本信息")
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
    fun theLaunchCheckShowsTheUpdateAndAPostponedOneStaysQuiet() {
        publishUpdate()
        // Recreating the activity runs the launch check again, which now finds 3.1.4.
        rule.activityRule.scenario.recreate()
        rule.waitForText("发现新版本 3.1.4")
        rule.click("稍后再说")
        rule.waitUntil { rule.onAllNodes(hasText("发现新版本 3.1.4")).fetchSemanticsNodes().isEmpty() }
        // After 稍后再说 a plain check reports POSTPONED, while true still reports the update.
        assertEquals(AppUpdateCheckResult.POSTPONED, runBlocking { AppUpdateManager.checkVersion() })
        assertEquals(AppUpdateCheckResult.UPDATE_AVAILABLE, runBlocking { AppUpdateManager.checkVersion(true) })
    }

    @Test
    fun aManualCheckFindsTheUpdateAndHandsTheDownloadToTheInstaller() {
        val apk = publishUpdate()
        openVersionInfo()
        rule.click("检查更新")
        rule.waitForText("发现新版本 3.1.4")
        rule.click("立即更新")
        var install: Intent? = null
        // Polls the application's started activities until the download ends in an install intent.
        rule.waitUntil(timeoutMillis = 30_000) {
            install = shadowOf(rule.activity.application).nextStartedActivity
            install != null
        }
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install!!.action)
        // The APK is handed over through the app's FileProvider authority.
        assertEquals("com.example.hutaoappv1.TTFileProvider", install!!.data!!.authority)
        // The file in apkFilePath holds exactly the served bytes.
        assertTrue(java.io.File(AppUpdateManager.uiState.value.apkFilePath!!).readBytes().contentEquals(apk))
    }

    @Test
    fun uploadTheAppLog() {
        openVersionInfo()
        rule.click("上传日志")
        rule.waitForText("日志已上传，编号：")
        // Each server log id is looked for on screen; single requires exactly one to be shown.
        val id = server.account.logs.keys.single { rule.onAllNodes(hasText("编号：$it", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // app_version is read from what the app sent with its log.
        assertEquals("3.1.3", server.account.logs.getValue(id)["app_version"])
    }

    @Test
    fun theSecuritySelfTestShakesHandsAndLogsIn() {
        server.users.create("50001@qq.com", "selftest", "自检用户")
        openVersionInfo()
        rule.click("安全自检")
        rule.click("执行握手")
        // The handshake must succeed before the login test, which uses the user created above.
        rule.waitForText("握手结果 = 成功")
        rule.type(0, "50001")
        rule.type(1, "selftest")
        rule.click("登录测试")
        rule.waitForText("Token 已保存")
    }
}

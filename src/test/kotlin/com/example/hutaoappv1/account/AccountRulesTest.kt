/*
 * Checks account rules below the screens: UserSession merging partial user info,
 * checkNewPassword's toasts, and AppUpdateManager's postpone, cancellation and checksum handling
 * against the shared server. The Compose rule launches MainActivity so those singletons are
 * initialised; @Before waits for the launch's own update check to end, and @After logs out, resets
 * the server's latest version and clears update state, so no test sees another's update.
 */
package com.example.hutaoappv1.account

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.ui.screens.checkNewPassword
import com.example.hutaoappv1.update.AppUpdateCheckResult
import com.example.hutaoappv1.update.AppUpdateManager
import com.example.hutaoappv1.update.UpdateDownloadState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer
import standin.server.serveFile

/** The rules the account jobs rest on: the session's fields, the new-password checks, the update's postpone and checksum. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    private val server = TestServer.server
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // MainActivity initialises the session, the security channel and the update manager.
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * waitForIdle inside the condition lets main-thread work run between polls, so each test's own
     * checks start only after the launch check has settled.
     */
    @Before
    fun launchCheckDone() = rule.waitUntil(timeoutMillis = 30_000) { rule.waitForIdle(); !AppUpdateManager.uiState.value.isChecking }

    @After
    fun cleanUp() {
        UserSession.logout()
        // Restores the default LatestVersion so a version published in one test does not show up
        // in the next.
        server.latestVersion = StandInServer.LatestVersion()
        AppUpdateManager.clearUpdateState()
    }

    @Test
    fun aPartialUserInfoReplyKeepsTheFieldsItLacks() {
        // Login supplies uid, nickname and expiration_time; the two later updates each carry only
        // some fields.
        UserSession.onLoginSuccess("t-rules", mapOf("uid" to "9001", "nickname" to "原名", "expiration_time" to "2027-01-01"))
        // points arrives as the Double 7.0 and is asserted below as the Int 7, so the update
        // converts the number.
        UserSession.updateUserInfo(mapOf("points" to 7.0, "email" to "a@b.c"))
        UserSession.updateUserInfo(mapOf("nickname" to "新名"))
        // After both updates, nickname comes from the second, points and email from the first, and
        // expirationTime from the login.
        with(UserSession.userInfo) {
            assertEquals("新名", nickname)
            assertEquals(7, points)
            assertEquals("a@b.c", email)
            assertEquals("2027-01-01", expirationTime)
        }
    }

    @Test
    fun aNewPasswordNeedsTheCodeSixToTwentyCharactersAndTheSameConfirmation() {
        // Each case breaks one rule and the toast names it: an empty code, then a 5- and a
        // 21-character password on either side of 6 to 20, then a mismatched confirmation.
        for ((args, problem) in listOf(
            listOf("", "secret1", "secret1") to "请输入验证码",
            listOf("123456", "short", "short") to "密码长度6-20位",
            listOf("123456", "x".repeat(21), "x".repeat(21)) to "密码长度6-20位",
            listOf("123456", "secret1", "secret2") to "两次输入的密码不一致"
        )) {
            assertFalse(checkNewPassword(app, args[0], args[1], args[2]))
            // ShadowToast reports only the latest toast, so each failed check must show its own
            // message.
            assertEquals(problem, ShadowToast.getTextOfLatestToast())
        }
        // secret1 has 7 characters, inside 6 to 20, and both entries match, so the check passes.
        assertTrue(checkNewPassword(app, "123456", "secret1", "secret1"))
    }

    @Test
    fun aForcedUpdateCannotBePostponed() {
        // forced = true is the case under test; nothing here downloads from upgradeUrl.
        server.latestVersion = StandInServer.LatestVersion(versionCode = 320, versionName = "3.2.0", forced = true, upgradeUrl = "${server.baseUrl}download/none.apk")
        assertEquals(AppUpdateCheckResult.UPDATE_AVAILABLE, runBlocking { AppUpdateManager.checkVersion() })
        AppUpdateManager.postponeCurrentUpdate()
        // The target version is still in uiState after postponeCurrentUpdate, so a forced update
        // stays offered.
        assertEquals("3.2.0", AppUpdateManager.uiState.value.versionInfo?.targetVersionName)
    }

    @Test
    fun aCheckWhoseCallerLeavesOnTheWayLeavesNoCheckRunning() = runBlocking {
        // The check runs on Dispatchers.Default so it proceeds while this runBlocking thread spins
        // on yield until isChecking turns true.
        val check = launch(Dispatchers.Default) { AppUpdateManager.checkVersion() }
        while (!AppUpdateManager.uiState.value.isChecking) yield()
        // Cancelled mid-check; the assertions require isChecking reset on cancellation and a later
        // check still able to run through to NO_UPDATE.
        check.cancelAndJoin()
        assertFalse(AppUpdateManager.uiState.value.isChecking)
        assertEquals(AppUpdateCheckResult.NO_UPDATE, AppUpdateManager.checkVersion())
    }

    @Test
    fun aDownloadWithTheWrongChecksumIsNotInstalled() {
        // The served bytes are "tampered" while packageSha256 is the hash of a different text, so
        // the downloaded file cannot match.
        server.serveFile("/download/hutao-315.apk", "tampered".toByteArray(), "application/vnd.android.package-archive")
        server.latestVersion = StandInServer.LatestVersion(
            versionCode = 315, versionName = "3.1.5", upgradeUrl = "${server.baseUrl}download/hutao-315.apk",
            packageSha256 = StandInServer.sha256Hex("the real build")
        )
        // true makes the check report the update even if one was postponed (as VersionInfoTest's
        // launch-check test shows), putting it in uiState for startDownloadAndInstall.
        runBlocking { AppUpdateManager.checkVersion(true) }
        AppUpdateManager.startDownloadAndInstall(app)
        rule.waitUntil(timeoutMillis = 30_000) { AppUpdateManager.uiState.value.downloadState == UpdateDownloadState.FAILED }
        assertEquals("安装包校验失败", AppUpdateManager.uiState.value.errorMessage)
        // No install intent was started: the failed checksum ends the job before the installer.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}

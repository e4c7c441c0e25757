package com.example.hutaoappv1.account

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.UserSession
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.server.account

/** Log in and register from the profile tab, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
@OptIn(ExperimentalTestApi::class)
class LoginTest {
    private val server = TestServer.server

    // A standard test dispatcher, so a screen's coroutine resumes on the main thread after its
    // network call (the default unconfined one resumes on the IO thread, where a toast can't show).
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(effectContext = StandardTestDispatcher())

    /** A tap; a control scrolled off the small screen is pressed through its click action. */
    private fun SemanticsNodeInteraction.tap() {
        if (runCatching { assertIsDisplayed() }.isSuccess) performClick() else performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun click(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring = substring)).onFirst().tap()

    private fun type(index: Int, text: String) =
        rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    private fun waitForText(text: String) = rule.waitUntil(timeoutMillis = 10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForToast(text: String) = rule.waitUntil(timeoutMillis = 10_000) {
        ShadowToast.getTextOfLatestToast() == text
    }

    /** Opens the login page from the profile tab and fills the form. */
    private fun openLoginAndFill(username: String, password: String) {
        click("我的")
        click("点击登录")
        type(0, username)
        type(1, password)
    }

    /** Ticks the policy the way a user does: the disclaimer dialog's agree button. */
    private fun agreeToPolicy() {
        click("《免责声明》", substring = true)
        click("我已阅读并同意")
    }

    @Test
    fun logInFromTheProfileTabAndRememberThePassword() {
        val user = server.users.create("20001@qq.com", "secret1", "桃子")
        openLoginAndFill("20001", "secret1")
        click("记住密码")
        agreeToPolicy()
        click("登 录")
        waitForText("桃子")
        assertTrue(UserSession.isLoggedIn)
        assertEquals(user.uid, UserSession.userInfo.uid)
        assertEquals("20001", UserSession.savedUsername)

        // log out keeps the remembered credentials, on disk too
        click("退出登录")
        waitForText("点击登录")
        UserSession.init(rule.activity)
        assertEquals("secret1", UserSession.savedPassword)
    }

    @Test
    fun loginNeedsThePolicyAndShowsTheServersRefusal() {
        server.users.create("20002@qq.com", "right-pass", "杏子")
        openLoginAndFill("20002", "wrong-pass")
        click("登 录")
        waitForToast("请先阅读并同意相关协议")

        agreeToPolicy()
        click("登 录")
        waitForToast("用户名或密码错误")
        assertFalse(UserSession.isLoggedIn)
    }

    @Test
    fun registerWithAnEmailCodeLogsTheNewUserIn() {
        val inviter = server.users.create("20003@qq.com", "inviter-pass", "邀请人")
        click("我的")
        click("点击登录")
        click("没有账号？立即注册")
        type(0, "新读者")
        type(1, "reader01")
        type(2, "newpass1")
        type(3, "newpass1")
        type(4, "30001")
        click("获取验证码")
        waitForToast("验证码已发送到QQ邮箱")
        rule.mainClock.advanceTimeBy(121_000) // past the resend countdown
        type(5, server.account.codes.getValue("register:30001"))
        type(6, inviter.uid)
        agreeToPolicy()
        click("注 册")
        waitForText("新读者")
        assertTrue(UserSession.isLoggedIn)
        assertEquals("reader01", server.users.byToken(UserSession.token)!!.username)
    }

    @Test
    fun registerRefusesAWrongCode() {
        val inviter = server.users.create("20004@qq.com", "inviter-pass", "邀请人")
        click("我的")
        click("点击登录")
        click("没有账号？立即注册")
        for ((i, v) in listOf("读者乙", "reader02", "newpass2", "newpass2", "30002").withIndex()) type(i, v)
        click("获取验证码")
        waitForToast("验证码已发送到QQ邮箱")
        rule.mainClock.advanceTimeBy(121_000) // past the resend countdown
        val wrong = if (server.account.codes.getValue("register:30002") == "000000") "111111" else "000000"
        type(5, wrong)
        type(6, inviter.uid)
        agreeToPolicy()
        click("注 册")
        waitForToast("验证码错误或已过期")
        assertFalse(UserSession.isLoggedIn)
    }
}

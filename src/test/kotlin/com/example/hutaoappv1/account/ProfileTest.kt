package com.example.hutaoappv1.account

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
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
import standin.server.User
import standin.server.account
import standin.server.userData

/** The profile tab of a logged-in user: refresh, expiry, personal info, passwords. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
@OptIn(ExperimentalTestApi::class)
class ProfileTest {
    private val server = TestServer.server

    // A standard test dispatcher, so a screen's coroutine resumes on the main thread after its
    // network call (the default unconfined one resumes on the IO thread, where a toast can't show).
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(effectContext = StandardTestDispatcher())

    /** A tap; a control scrolled off the small screen is pressed through its click action. */
    private fun SemanticsNodeInteraction.tap() {
        if (runCatching { assertIsDisplayed() }.isSuccess) performClick() else performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun click(text: String) = rule.onAllNodes(hasText(text)).onFirst().tap()

    private fun type(index: Int, text: String) = rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    private fun waitForText(text: String) = rule.waitUntil(timeoutMillis = 10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForToast(text: String) = rule.waitUntil(timeoutMillis = 10_000) {
        ShadowToast.getTextOfLatestToast() == text
    }

    /** The user logged in with a token the stand-in issued, as login.php answers it. */
    private fun loggedIn(user: User): String {
        val token = server.users.issueToken(user)
        rule.runOnIdle { UserSession.onLoginSuccess(token, server.userData(user, token)) }
        return token
    }

    @Test
    fun profileShowsTheServersInfoAndLogsOutWhenTheLoginExpired() {
        val user = server.users.create("40001@qq.com", "pass01", "积分读者")
        val token = loggedIn(user)
        user.points = 42
        click("我的")
        waitForText("积分 42")
        waitForText("积分读者")

        server.users.revoke(token)
        rule.onNode(hasContentDescription("刷新")).performClick()
        waitForText("点击登录")
        assertFalse(UserSession.isLoggedIn)
    }

    @Test
    fun changeTheNicknameOnThePersonalInfoPage() {
        val user = server.users.create("40002@qq.com", "pass02", "旧昵称")
        loggedIn(user)
        click("我的")
        click("旧昵称")
        waitForText("个人信息")
        click("昵称")
        type(0, "新昵称")
        click("保存昵称")
        waitForToast("昵称修改成功")
        assertEquals("新昵称", user.nickname)
        assertEquals("新昵称", UserSession.userInfo.nickname)
    }

    @Test
    fun changeThePasswordWithTheMailedCode() {
        val user = server.users.create("40003@qq.com", "oldpass", "改密读者")
        loggedIn(user)
        click("我的")
        click("修改密码")
        click("获取验证码")
        waitForToast("验证码已发送到 40003@qq.com")
        rule.mainClock.advanceTimeBy(121_000) // past the resend countdown
        type(0, server.account.codes.getValue("change:${user.uid}"))
        type(1, "newpass1")
        type(2, "newpass2")
        click("确认修改")
        waitForToast("两次输入的密码不一致")
        type(2, "newpass1")
        click("确认修改")
        waitForToast("密码修改成功")
        assertTrue(server.users.checkPassword(user, "newpass1"))
    }

    @Test
    fun resetAForgottenPasswordFromTheLoginPage() {
        val user = server.users.create("40004@qq.com", "forgotten", "忘密读者")
        click("我的")
        click("点击登录")
        click("忘记密码？")
        type(0, "40004")
        click("获取验证码")
        waitForToast("验证码已发送到QQ邮箱")
        rule.mainClock.advanceTimeBy(121_000)
        type(1, "000000".takeIf { it != server.account.codes["reset:40004"] } ?: "111111")
        type(2, "reset01")
        type(3, "reset01")
        click("重置密码")
        waitForToast("验证码错误或已过期")
        type(1, server.account.codes.getValue("reset:40004"))
        click("重置密码")
        waitForToast("密码已重置，请重新登录")
        waitForText("欢迎回来")
        assertTrue(server.users.checkPassword(user, "reset01"))
    }
}

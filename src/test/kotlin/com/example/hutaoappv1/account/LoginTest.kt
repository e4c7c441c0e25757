/*
 * Walks the login and registration pages from the profile tab and checks the outcome both in
 * UserSession and in the server's records. agreeToPolicy opens the disclaimer from its link and
 * accepts it, which both login and register refuse to go without.
 */
package com.example.hutaoappv1.account

import com.example.hutaoappv1.data.model.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.server.account

/** Log in, log out and register from the profile tab, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class LoginTest : AccountUiTest() {
    private fun agreeToPolicy() {
        rule.click("《免责声明》", substring = true)
        rule.click("我已阅读并同意")
    }

    @Test
    fun logInNeedsThePolicyShowsTheRefusalAndRemembersThePassword() {
        val user = server.users.create("20002@qq.com", "right-pass", "杏子")
        rule.openProfileTab()
        rule.click("点击登录")
        // Logs in with "20002", the part before @ of the email the user was created with.
        rule.type(0, "20002")
        rule.type(1, "wrong-pass")
        rule.click("登 录")
        // Without the policy accepted, the login is refused before the password is checked.
        rule.waitForToast("请先阅读并同意相关协议")
        agreeToPolicy()
        rule.click("登 录")
        rule.waitForToast("用户名或密码错误")
        assertFalse(UserSession.isLoggedIn)

        rule.type(1, "right-pass")
        // 记住密码 is ticked before the successful login so these credentials are the ones saved.
        rule.click("记住密码")
        rule.click("登 录")
        rule.waitForText("杏子")
        assertEquals(user.uid, UserSession.userInfo.uid)

        // logging out keeps the remembered credentials, on disk too
        rule.click("退出登录")
        rule.waitForText("点击登录")
        // init re-reads the session's stored values, so the saved username and password below come
        // from storage, not memory.
        rule.runOnUiThread { UserSession.init(rule.activity) }
        assertEquals("20002", UserSession.savedUsername)
        assertEquals("right-pass", UserSession.savedPassword)
    }

    @Test
    fun registerWithTheMailedCodeLogsTheNewUserIn() {
        val inviter = server.users.create("20003@qq.com", "inviter-pass", "邀请人")
        rule.openProfileTab()
        rule.click("点击登录")
        rule.click("没有账号？立即注册")
        // Fields 0 to 4 in screen order; field 4's value names the mailbox, and the server keeps
        // the code under "register:30001".
        for ((i, v) in listOf("新读者", "reader01", "newpass1", "newpass1", "30001").withIndex()) rule.type(i, v)
        rule.click("获取验证码")
        rule.waitForToast("验证码已发送到QQ邮箱")
        // "000000" unless that happens to be the real code, then "111111", so the code typed is
        // always wrong.
        rule.type(5, "000000".takeIf { it != server.account.codes["register:30001"] } ?: "111111")
        rule.type(6, inviter.uid)
        agreeToPolicy()
        rule.click("注 册")
        rule.waitForToast("验证码错误或已过期")
        assertFalse(UserSession.isLoggedIn)

        rule.type(5, server.account.codes.getValue("register:30001"))
        rule.click("注 册")
        rule.waitUntil(timeoutMillis = 30_000) { UserSession.isLoggedIn }
        rule.waitForText("退出登录")
        assertEquals("reader01", server.users.byToken(UserSession.token)!!.username)
        // invitedWith maps the new user's uid to the inviter uid typed into field 6.
        assertEquals(inviter.uid, server.account.invitedWith[UserSession.userInfo.uid])
    }
}

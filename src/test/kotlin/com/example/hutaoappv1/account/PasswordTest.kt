/*
 * Runs the two password flows against the server: the forgotten-password reset from the login page
 * and the change from the profile tab. Each requests a mailed code, submits a code chosen to
 * differ from it to see the refusal, then submits the real code read from the server's codes map
 * and checks the stored password with checkPassword.
 */
package com.example.hutaoappv1.account

import com.example.hutaoappv1.data.model.UserSession
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.server.account

/** Reset a forgotten password from the login page; change the password from the profile tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class PasswordTest : AccountUiTest() {
    @Test
    fun resetAForgottenPasswordWithTheMailedCode() {
        val user = server.users.create("40004@qq.com", "forgotten", "忘密读者")
        rule.openProfileTab()
        rule.click("点击登录")
        rule.click("忘记密码？")
        rule.type(0, "40004")
        rule.click("获取验证码")
        rule.waitForToast("验证码已发送到QQ邮箱")
        // "000000" unless that is the real code, then "111111"; either way the code is wrong.
        rule.type(1, "000000".takeIf { it != server.account.codes["reset:40004"] } ?: "111111")
        rule.type(2, "reset01")
        rule.type(3, "reset01")
        rule.click("重置密码")
        rule.waitForToast("验证码错误或已过期")
        rule.type(1, server.account.codes.getValue("reset:40004"))
        rule.click("重置密码")
        rule.waitForToast("密码已重置，请重新登录")
        // After the reset the app is back on the login page.
        rule.waitForText("欢迎回来")
        assertTrue(server.users.checkPassword(user, "reset01"))
    }

    @Test
    fun aMistypedCodeThenTheMailedCodeChangesThePassword() {
        val user = server.users.create("40003@qq.com", "oldpass", "改密读者")
        rule.logIn(server, user)
        rule.openProfileTab()
        rule.click("修改密码")
        rule.click("获取验证码")
        rule.waitForToast("验证码已发送到 40003@qq.com")
        // Change codes are keyed by uid, where reset codes are keyed by the account name.
        val code = server.account.codes.getValue("change:${user.uid}")
        // a wrong code is refused without ending the login
        rule.type(0, "000000".takeIf { it != code } ?: "111111")
        rule.type(1, "newpass1")
        rule.type(2, "newpass1")
        rule.click("确认修改")
        rule.waitForToast("验证码错误或已过期")
        assertTrue(UserSession.isLoggedIn)
        rule.type(0, code)
        rule.type(1, "newpass1")
        // With the right code, a mismatched confirmation is still refused by the app's own check.
        rule.type(2, "newpass2")
        rule.click("确认修改")
        rule.waitForToast("两次输入的密码不一致")
        rule.type(2, "newpass1")
        rule.click("确认修改")
        rule.waitForToast("密码修改成功")
        assertTrue(server.users.checkPassword(user, "newpass1"))
        // Both checks together show the password was replaced, not added alongside the old one.
        assertFalse(server.users.checkPassword(user, "oldpass"))
    }
}

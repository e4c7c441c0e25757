/*
 * Renames a logged-in user through the personal info page: tapping the nickname on the profile tab
 * opens the page, 昵称 opens the dialog, and the saved name is read back from the server's user
 * record.
 */
package com.example.hutaoappv1.account

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The V2 personal info page's nickname dialog. Its class sets no screen-size qualifier: under one, a
 * text field inside a dialog never lets Compose get idle in Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
class PersonalInfoTest : AccountUiTest() {
    @Test
    fun theNicknameDialogOfThePersonalInfoPageRenamesTheUser() {
        val user = server.users.create("40007@qq.com", "pass07", "旧的昵称")
        rule.logIn(server, user)
        rule.openProfileTab()
        rule.click("旧的昵称")
        rule.waitForText("个人信息")
        rule.click("昵称")
        rule.waitForText("修改昵称")
        rule.type(0, "改后的昵称")
        rule.click("保存昵称")
        rule.waitForToast("昵称修改成功")
        assertEquals("改后的昵称", user.nickname)
    }
}

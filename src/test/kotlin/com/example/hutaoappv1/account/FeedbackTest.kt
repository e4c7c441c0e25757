package com.example.hutaoappv1.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.server.account

/** Help and feedback from the profile tab: submit, the thread with support's reply, a reply, guests. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class FeedbackTest : AccountUiTest() {
    private fun fillForm(content: String) {
        rule.openProfileTab()
        rule.click("帮助与反馈")
        rule.click("功能异常")
        rule.type(0, "书架打不开")
        rule.type(1, content)
        rule.type(2, "qq 12345")
    }

    @Test
    fun submitReadSupportsReplyAndAnswerInTheThread() {
        val user = server.users.create("60001@qq.com", "pass60", "反馈读者")
        rule.logIn(server, user)
        fillForm("点书架没有反应")
        rule.click("提交反馈")
        rule.waitForToast("提交成功")
        val thread = server.account.feedback.values.single { it.uid == user.uid }
        assertEquals(1, thread.type)
        assertEquals("qq 12345", thread.contact)
        rule.waitForText("点书架没有反应")

        server.account.staffReply(thread.feedbackId, "请更新到最新版本")
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.click("帮助与反馈")
        rule.waitForText("我的反馈（1 条新回复）")
        rule.click("我的反馈", substring = true)
        rule.waitForText("1 条新回复")
        rule.click("书架打不开")
        rule.waitForText("请更新到最新版本")
        assertEquals(0, thread.userUnread)
        rule.type(0, "更新后好了，谢谢")
        rule.click("发送")
        rule.waitUntil(timeoutMillis = 30_000) { thread.messages.size == 3 }
        // the reply shows in the thread (not only in the box) once the reloaded detail is in
        rule.waitUntil(timeoutMillis = 30_000) {
            rule.onAllNodes(hasText("更新后好了，谢谢") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(2, thread.waitingFor)
    }

    @Test
    fun aGuestSubmitsTextOnly() {
        fillForm("游客反馈内容")
        rule.waitForText("登录后可上传图片附件")
        rule.click("提交反馈")
        rule.waitForToast("提交成功")
        val thread = server.account.feedback.values.single { it.messages.first().content == "游客反馈内容" }
        assertNull(thread.uid)
        assertTrue(thread.messages.first().files.isEmpty())
    }

    @Test
    fun aFailedAttachmentUploadStopsTheSubmit() {
        val user = server.users.create("60002@qq.com", "pass61", "附件读者")
        rule.logIn(server, user)
        fillForm("附件传不上去")
        rule.click("添加图片")
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        // a picture the app can't read
        rule.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://nowhere/1"))) }
        rule.waitForText("已选 1 张")
        rule.click("提交反馈")
        rule.waitForToast("附件上传失败，请重试")
        assertTrue(server.account.feedback.values.none { it.uid == user.uid })
    }
}

/*
 * Drives help and feedback from the profile tab and from the reader, then checks what the server
 * recorded: the thread's type, contact, source fields, unread and waiting counters, messages and
 * files. fillForm picks a category and fills the form's three text fields in screen order;
 * feedbackFromTheReader reaches the same form from a book's reading page through a menu path the
 * caller supplies.
 */
package com.example.hutaoappv1.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.example.hutaoappv1.data.model.ReaderVersion
import com.example.hutaoappv1.data.model.ReaderVersionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.server.account
import standin.server.bookshelf
import standin.server.int
import standin.server.str

/** Help and feedback from the profile tab: submit, the thread with support's reply, a reply, guests. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class FeedbackTest : AccountUiTest() {
    /**
     * Fields 0, 1 and 2 are the form's text fields top to bottom; the category "功能异常" is picked
     * first.
     */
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
        // single fails unless exactly one thread belongs to this user, so the submit created
        // exactly one.
        val thread = server.account.feedback.values.single { it.uid == user.uid }
        // type 1 is what the form sent for the "功能异常" category chosen in fillForm.
        assertEquals(1, thread.type)
        assertEquals("qq 12345", thread.contact)
        rule.waitForText("点书架没有反应")

        // The reply is added on the server; leaving and reopening "帮助与反馈" makes the screen fetch
        // again, so the new reply shows in the "我的反馈" label.
        server.account.staffReply(thread.feedbackId, "请更新到最新版本")
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.click("帮助与反馈")
        rule.waitForText("我的反馈（1 条新回复）")
        rule.click("我的反馈", substring = true)
        rule.waitForText("1 条新回复")
        rule.click("书架打不开")
        rule.waitForText("请更新到最新版本")
        // Opening the thread brings the server's userUnread back to 0.
        assertEquals(0, thread.userUnread)
        rule.type(0, "更新后好了，谢谢")
        rule.click("发送")
        // Three messages: the user's first, the reply, and this answer.
        rule.waitUntil(timeoutMillis = 30_000) { thread.messages.size == 3 }
        // the reply shows in the thread (not only in the box) once the reloaded detail is in
        rule.waitUntil(timeoutMillis = 30_000) {
            // Excluding nodes with a set-text action skips the input box, which may still hold the
            // same text.
            rule.onAllNodes(hasText("更新后好了，谢谢") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(2, thread.waitingFor)
    }

    /**
     * A level-2 reader opens 青云志 from the shelf and taps the text for the menu; [openFeedback] goes
     * from the menu to the feedback form, whose submit carries the chapter to the stand-in.
     */
    private fun feedbackFromTheReader(email: String, openFeedback: () -> Unit) {
        val user = server.users.create(email, "pass62", "章节读者").apply { level = 2 }
        rule.logIn(server, user)
        // Book 1001 is put on the shelf on the server side, so the 书架 tab lists it.
        server.bookshelf.add(user, server.catalogue.book(1001)!!, null)
        rule.onNode(hasText("书架")).performClick()
        rule.waitForText("青云志")
        rule.onAllNodes(hasText("青云志")).onFirst().performClick()
        rule.waitForText("清晨的山村笼罩在薄雾之中。")
        // Unmerged, so the paragraph's own text node is found; the last match in tree order is the
        // one tapped.
        rule.onAllNodes(hasText("清晨的山村笼罩在薄雾之中。", substring = true), useUnmergedTree = true).onLast().performClick()
        openFeedback()
        // "内容问题" is the category here; only field 1 gets text.
        rule.click("内容问题")
        rule.type(1, "这一章有错别字")
        rule.click("提交反馈")
        rule.waitForToast("提交成功")
        val source = server.account.feedback.values.single { it.uid == user.uid }.source
        assertEquals("reader", source.str("feedback_module"))
        assertEquals(listOf(1001, 100101), listOf(source.int("book_id"), source.int("article_id")))
        assertEquals(listOf("青云志", "第一章 山村少年"), listOf(source.str("book_title"), source.str("article_title")))
        // reader_progress must be digits followed by a percent sign, such as "0%" or "37%"; its
        // value follows the reading position, so only its form is checked.
        assertTrue(source.str("reader_progress")!!.matches(Regex("\\d+%")))
    }

    @Test
    fun theReaderMenusFeedbackCarriesTheChapter() = feedbackFromTheReader("60003@qq.com") {
        rule.onNode(hasContentDescription("更多"), useUnmergedTree = true).performClick()
        rule.click("问题反馈")
    }

    /** Reader v1's 反馈该章节 (its 更多操作 sheet) opens the same form with its chapter. */
    @Test
    fun readerV1sFeedbackCarriesTheChapter() {
        // The reader version is a stored setting, switched on the UI thread; finally puts V3 back
        // so a failure here leaves later tests on V3.
        rule.runOnUiThread { ReaderVersionStore.setVersion(ReaderVersion.LEGACY) }
        try {
            feedbackFromTheReader("60004@qq.com") {
                rule.onNode(hasContentDescription("更多操作"), useUnmergedTree = true).performClick()
                rule.click("反馈该章节")
            }
        } finally {
            ReaderVersionStore.setVersion(ReaderVersion.V3)
        }
    }

    @Test
    fun aGuestSubmitsTextOnly() {
        fillForm("游客反馈内容")
        // The test waits for the guest's notice about attachments before submitting.
        rule.waitForText("登录后可上传图片附件")
        rule.click("提交反馈")
        rule.waitForToast("提交成功")
        // A guest thread has no uid, so it is found by its first message's content.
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
        // Robolectric records the picker launch instead of showing it; the result is fed back
        // through receiveResult.
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        // a picture the app can't read
        rule.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://nowhere/1"))) }
        // The selection is counted before the app reads the picture, so the failure comes only at
        // submit.
        rule.waitForText("已选 1 张")
        rule.click("提交反馈")
        rule.waitForToast("附件上传失败，请重试")
        // No thread exists for this user: the failed upload stopped the submit before any feedback
        // was created.
        assertTrue(server.account.feedback.values.none { it.uid == user.uid })
    }
}

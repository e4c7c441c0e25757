/*
 * Publishes a post with an image and sends an image-only reply through MainActivity against
 * TestServer's server, then checks that each image went through upload. The album is answered by
 * hand: pickImage finds the ACTION_GET_CONTENT request the app started and returns the URI of a
 * freshly written PNG. assertUploaded then matches the server's stored file to those bytes. Emails
 * carry System.nanoTime so each login creates a distinct account. cleanUp also stops the IM sync
 * loop besides resetting the cache and the session.
 */
package com.example.hutaoappv1.bbs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.im.ImModule
import com.example.hutaoappv1.ui.screens.BookCircleUiStateCache
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.User
import standin.server.bbs
import standin.server.im
import java.io.File

/** Media in the book circle: a post published with an image, a reply sent with one. */
@RunWith(RobolectricTestRunner::class)
class BookCircleMediaTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun cleanUp() {
        BookCircleUiStateCache.home = null
        BookCircleUiStateCache.categories.clear()
        UserSession.logout()
        ImModule.stopSyncLoop()
    }

    private fun login(nickname: String): User {
        BookCircleUiStateCache.home = null
        BookCircleUiStateCache.categories.clear()
        // The nanoTime suffix keeps the email distinct even when a nickname is reused.
        val user = server.users.create("$nickname${System.nanoTime()}@example.com", "secret", nickname)
        UserSession.onLoginSuccess(server.users.issueToken(user), mapOf("uid" to user.uid, "nickname" to nickname))
        return user
    }

    /**
     * Matches substrings, so a label that begins "图片：" and goes on with more text still counts.
     */
    private fun waitForText(text: String) = rule.waitUntil(timeoutMillis = 30_000) {
        rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

    private fun clickInForm(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performScrollTo().performClick()

    private fun openTab() {
        rule.onNode(isSelectable() and hasAnyDescendant(hasText("书圈")), useUnmergedTree = true).performClick()
        waitForText("综合讨论")
    }

    /**
     * A 4×3 PNG encoded once per test instance. These bytes are what the server must end up
     * holding.
     */
    private val png: ByteArray = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Answers the album request the last click started with a picked PNG. */
    private fun pickImage() {
        // Idling first lets the activity start from the last click be recorded before the started
        // activities are read.
        rule.waitForIdle()
        val file = File(rule.activity.cacheDir, "pick-${System.nanoTime()}.png").apply { writeBytes(png) }
        val shadow = shadowOf(rule.activity)
        // Each call pops one started request, and null ends the sequence. Other started activities
        // are skipped until the album request is found.
        val request = generateSequence { shadow.nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_GET_CONTENT }
            ?: error("no album request among started activities")
        // Delivers RESULT_OK with the file URI as the answer to the app's album request.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** The uploaded file an image block names: confirmed, with the picked bytes. */
    private fun assertUploaded(block: Map<String, Any?>?) {
        // The file is looked up by the block's file_id, and the !! fails the test if no upload has
        // that id.
        val file = server.im.files[block?.get("file_id")]!!
        assertEquals(server.im.fileUrl(file.fileId), block?.get("file_url"))
        assertArrayEquals(png, file.bytes)
        // The stored file must be marked confirmed, not only present.
        assertEquals(true, file.confirmed)
    }

    @Test
    fun aPostIsPublishedWithAnImage() {
        val me = login("配图作者")
        openTab()
        click("发帖")
        waitForText("书评推荐")
        click("书评推荐")
        // A plain waitForText("推荐") would already pass on "书评推荐" because it matches substrings.
        // The test therefore waits for a clickable node that matches "推荐".
        rule.waitUntil(timeoutMillis = 30_000) { rule.onAllNodes(hasText("推荐") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        click("推荐")
        rule.onNode(hasSetTextAction() and hasText("输入帖子标题，最多 200 字")).performTextInput("带图的书评")
        rule.onNode(hasSetTextAction() and hasText("输入文字内容...")).performTextInput("封面很好看")
        clickInForm("插入图片")
        pickImage()
        waitForText("图片：")
        // A disabled 发布 would ignore the click, so the test waits until it is enabled.
        rule.waitUntil(timeoutMillis = 30_000) { rule.onAllNodes(hasText("发布") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("发布")
        rule.waitUntil(timeoutMillis = 30_000) { server.bbs.posts.any { it.authorUid == me.uid } }
        val post = server.bbs.posts.first { it.authorUid == me.uid }
        // Content is one text block followed by the image block, and the post's cover URL is that
        // image's file URL.
        assertEquals(listOf("text", "image"), post.content.map { it["type"] })
        assertUploaded(post.content.last())
        assertEquals(post.content.last()["file_url"], post.coverUrl)
    }

    @Test
    fun aReplyIsSentWithAnImageOnly() {
        val author = server.users.create("mediaauthor${System.nanoTime()}@example.com", "secret", "楼主")
        val post = server.bbs.addPost(author.uid, 12, "晒晒书架", "欢迎配图回复")
        val me = login("配图回复")
        openTab()
        waitForText("晒晒书架")
        click("晒晒书架")
        waitForText("欢迎配图回复")
        click("图片")
        pickImage()
        waitForText("图片：")
        rule.waitUntil(timeoutMillis = 30_000) { rule.onAllNodes(hasText("发送") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("发送")
        // waitForIdle inside the condition lets the send's work run between checks.
        rule.waitUntil(timeoutMillis = 30_000) { rule.waitForIdle(); server.bbs.replies.any { it.authorUid == me.uid && it.postId == post.postId } }
        val reply = server.bbs.replies.first { it.authorUid == me.uid }
        // A single image block, since no text was typed for the reply.
        assertEquals(listOf("image"), reply.content.map { it["type"] })
        assertUploaded(reply.content.single())
    }
}

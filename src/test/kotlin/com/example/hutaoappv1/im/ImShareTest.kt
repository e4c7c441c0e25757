/*
 * Shares a book-circle post into a group chat and a novel chapter into a direct chat, then checks
 * the card the server stored. logIn creates a level-2 user and a friend with a per-test nanoTime
 * suffix and logs the app in with level 2 in the session. Each test seeds a chat with one message,
 * navigates from the bottom tabs to the content, picks the chat in the share sheet and sends. The
 * card's JSON fields are then parsed from the server's last message of that type. cleanUp stops
 * the sync loop and clears the book-circle cache after every test, so the next activity starts
 * without them.
 */
package com.example.hutaoappv1.im

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.ui.screens.BookCircleUiStateCache
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.User
import standin.server.bbs
import standin.server.contacts
import standin.server.im

/** Sharing a book-circle post and a novel's chapter into a chat. */
@RunWith(RobolectricTestRunner::class)
class ImShareTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var me: User
    private lateinit var friend: User
    /**
     * Set in logIn and used to make the group and post titles unique on the shared server.
     */
    private var n = 0L

    @Before
    fun logIn() {
        n = System.nanoTime()
        me = server.users.create("sme$n@test", "pw", "SMe$n")
        // The server's user and the session info both say level 2, so the app and the server agree
        // on it.
        me.level = 2
        friend = server.users.create("sfriend$n@test", "pw", "SFriend$n")
        UserSession.onLoginSuccess(server.users.issueToken(me), mapOf("uid" to me.uid, "nickname" to me.nickname, "level" to 2))
    }

    @After
    fun cleanUp() {
        ImModule.stopSyncLoop()
        BookCircleUiStateCache.home = null
        BookCircleUiStateCache.categories.clear()
    }

    /** The stand-in's messages, read while no request adds one. */
    private fun messages() = synchronized(server.im) { server.im.messages.toList() }

    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(30_000) {
        // The unmerged tree is searched so texts inside merged nodes such as cards are found too.
        rule.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        // Only clickable nodes count, which skips plain labels carrying the same text.
        rule.onAllNodes(hasText(text, substring = substring) and hasClickAction()).onFirst().performClick()
    }

    private fun clickButton(text: String) {
        val button = hasText(text) and hasClickAction() and isEnabled()
        try {
            rule.waitUntil(30_000) { rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            // On timeout, every text on screen is joined with " | " into the error so the failure
            // shows what was there instead.
            val shown = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() } }.joinToString(" | ")
            throw AssertionError("'$text' not shown; screen: $shown", e)
        }
        // When several enabled buttons match, the last one is tapped.
        rule.onAllNodes(button).onLast().performClick()
    }

    @Test
    fun aPostIsSharedIntoAGroupChat() {
        // Created by me with the friend as member; the friend's message below gives the group
        // activity.
        val group = server.contacts.createGroup(me, "读书会$n", listOf(friend.uid))
        server.im.post(friend, group.sessionId, "text", "今天聊什么")
        val post = server.bbs.addPost(friend.uid, 11, "值得一读的帖子$n", "推荐三本书")
        // The book-circle tab is the selectable node with a 书圈 descendant.
        rule.onNode(isSelectable() and hasAnyDescendant(hasText("书圈")), useUnmergedTree = true).performClick()
        waitForText("综合讨论")
        // The title itself, not the card's author row, opens the post.
        waitForText("值得一读的帖子$n")
        rule.onAllNodes(hasText("值得一读的帖子$n"), useUnmergedTree = true).onFirst().performClick()
        clickButton("分享")
        // The recent chats list the group once sync has brought it.
        click("读书会$n")
        waitForText("发送到 读书会$n")
        clickButton("发送")
        rule.waitUntil(30_000) { messages().any { it.sessionId == group.sessionId && it.msgType == "share_post" } }
        // The newest share_post is parsed; its post id, title and author must match the friend's
        // post.
        val card = JsonParser.parseString(messages().last { it.msgType == "share_post" }.content).asJsonObject
        assertEquals(post.postId, card["post_id"].asLong)
        assertEquals("值得一读的帖子$n", card["title"].asString)
        assertEquals(friend.uid, card["author_uid"].asString)
    }

    @Test
    fun aChapterIsSharedFromTheReaderToAFriend() {
        // befriend returns the direct session id the friend then posts into.
        val sessionId = server.contacts.befriend(me, friend)
        server.im.post(friend, sessionId, "text", "在看什么书")
        click("排行")
        click("长篇")
        click("都市夜行人")
        clickButton("开始阅读")
        waitForText("雨下了一整夜。", substring = true)
        // Tapping the chapter text brings up the reader's controls, including 分享.
        rule.onAllNodes(hasText("雨下了一整夜。", substring = true), useUnmergedTree = true).onLast().performClick()
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("分享")).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription("分享")).onFirst().performClick()
        // A friend is a target through the direct chat that sync has brought.
        click("好友")
        click(friend.nickname)
        waitForText("发送到 ${friend.nickname}")
        clickButton("发送")
        rule.waitUntil(30_000) { messages().any { it.sessionId == sessionId && it.msgType == "share_novel" } }
        val card = JsonParser.parseString(messages().last { it.msgType == "share_novel" }.content).asJsonObject
        // Book id and chapter id are compared as one list.
        assertEquals(listOf(1002, 100201), listOf(card["book_id"].asInt, card["article_id"].asInt))
        assertEquals("都市夜行人", card["book_name"].asString)
    }
}

/*
 * Exercises the messages tab and chat screens of MainActivity against the shared test server.
 * Before each test a fresh pair of users and their direct session are created and the app is
 * logged in as me. Tests then post messages as friend on the server, drive the UI, and check both
 * what shows and what the server recorded in messages, memberships and files. Waits poll for up to
 * 30 seconds because sync brings server changes into the app asynchronously. The media test
 * bypasses the UI and calls ImModule.repository directly.
 */
package com.example.hutaoappv1.im

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.UserSession
import androidx.compose.ui.test.assertCountEquals
import com.example.hutaoappv1.im.repository.ImPreparedMediaMessage
import com.example.hutaoappv1.im.repository.ImUploadAsset
import kotlinx.coroutines.runBlocking
import standin.server.IM_PART_SIZE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.User
import standin.server.im

/** The messages tab and a chat, from MainActivity, for a logged-in user against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ImChatTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var me: User
    private lateinit var friend: User
    private lateinit var sessionId: String

    @Before
    fun logIn() {
        // One nanoTime value tags both emails and nicknames, so users stay unique on the shared
        // server and each nickname is distinct on screen.
        val n = System.nanoTime()
        me = server.users.create("me$n@test", "pw", "Me$n")
        friend = server.users.create("friend$n@test", "pw", "Friend$n")
        sessionId = server.im.directSession(me, friend)
        // Logs in through UserSession directly, without the UI; no level is passed.
        UserSession.onLoginSuccess(server.users.issueToken(me), mapOf("uid" to me.uid, "nickname" to me.nickname))
    }

    /**
     * Unlike the shared waitForText, this searches the merged tree and gives no screen dump on
     * timeout.
     */
    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(30_000) {
        rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openMessagesTab() = rule.onAllNodes(hasText("消息")).onFirst().performClick()

    @Test
    fun sessionListOpensTheChatAndSendsText() {
        server.im.post(friend, sessionId, "text", "你好，在吗")
        openMessagesTab()
        // The session arrives by sync with its preview and unread badge.
        waitForText(friend.nickname)
        waitForText("你好，在吗")
        // The unread badge reads 1 for the single message from friend.
        rule.onNode(hasText("1")).assertExists()
        rule.onNode(hasText(friend.nickname)).performClick()
        waitForText("查看更早消息")
        waitForText("你好，在吗")
        rule.onNode(hasSetTextAction()).performTextInput("在的")
        rule.onNode(hasText("发送")).performClick()
        // Waits first on the server record and then for the pending label to clear, so the send is
        // confirmed on both sides.
        rule.waitUntil(30_000) { server.im.messages.any { it.senderUid == me.uid && it.content == "在的" } }
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("发送中…")).fetchSemanticsNodes().isEmpty() }
        // Opening the chat marked it read on the server.
        val lastFromFriend = server.im.messages.last { it.senderUid == friend.uid }.msgId
        rule.waitUntil(30_000) { server.im.membership(me.uid, sessionId).lastReadMsgId >= lastFromFriend }
    }

    @Test
    fun aLinkInAMessageOpensTheInAppBrowser() {
        server.im.post(friend, sessionId, "text", "https://books.example.org/list")
        openMessagesTab()
        waitForText(friend.nickname)
        rule.onNode(hasText(friend.nickname)).performClick()
        // Exactly one node with the URL means the message has rendered once.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("https://books.example.org/list")).fetchSemanticsNodes().size == 1 }
        rule.onNode(hasText("https://books.example.org/list")).performClick()
        waitForText("books.example.org")
    }

    @Test
    fun olderMessagesComeInPagesUntilNoneAreLeft() {
        // Posts 25 numbered messages. Only the newest page shows at first, the first older page
        // brings 第1条, and a second load reports that nothing is left.
        repeat(25) { server.im.post(friend, sessionId, "text", "第${it + 1}条") }
        openMessagesTab()
        waitForText(friend.nickname)
        rule.onNode(hasText(friend.nickname)).performClick()
        waitForText("第25条")
        // Only the newest page is shown at first; the rest comes in on demand.
        assertTrue(rule.onAllNodes(hasText("第1条")).fetchSemanticsNodes().isEmpty())
        loadOlder()
        waitForTextAtTop("第1条")
        loadOlder()
        waitForTextAtTop("没有更早消息了")
    }

    /** The page comes in above the kept position: scroll up to find it. */
    private fun waitForTextAtTop(text: String) = rule.waitUntil(30_000) {
        // The scroll can fail while the list is recomposing; runCatching lets the next poll try
        // again.
        runCatching { rule.onNode(hasScrollAction()).performScrollToIndex(0) }
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The list may still be settling after a page came in: scroll and tap until the tap lands. */
    private fun loadOlder() = rule.waitUntil(30_000) {
        // The block's isSuccess is the wait condition, so a failing scroll or click is retried
        // until 30 seconds pass.
        runCatching {
            rule.onNode(hasScrollAction()).performScrollToIndex(0)
            rule.onNode(hasText("查看更早消息")).performClick()
        }.isSuccess
    }

    @Test
    fun pinMuteAndDeleteFromTheSessionRow() {
        server.im.post(friend, sessionId, "text", "置顶我")
        openMessagesTab()
        waitForText(friend.nickname)
        // A long press opens the row's actions.
        rule.onNode(hasText(friend.nickname)).performTouchInput { longClick() }
        rule.onNode(hasText("置顶")).performClick()
        rule.waitUntil(30_000) { server.im.membership(me.uid, sessionId).isTop }
        // The actions stay open under the row.
        rule.onNode(hasText("免打扰")).performClick()
        // The mute tap must set the membership's notifyLevel to 0.
        rule.waitUntil(30_000) { server.im.membership(me.uid, sessionId).notifyLevel == 0 }
        waitForText("取消免打扰")
        rule.onNode(hasText("删除")).performClick()
        // Deleting needs a confirmation.
        rule.onNode(hasText("继续删除")).performClick()
        rule.waitUntil(30_000) { server.im.membership(me.uid, sessionId).isDeleted }
        waitForText("暂无会话")
        // A new message brings the deleted session back, with the cleared history left out.
        server.im.post(friend, sessionId, "text", "又来了")
        waitForText("又来了")
        // No node shows the first message, so the returned session starts after the deletion
        // point.
        assertEquals(0, rule.onAllNodes(hasText("置顶我")).fetchSemanticsNodes().size)
    }

    private fun openChat() {
        openMessagesTab()
        waitForText(friend.nickname)
        rule.onNode(hasText(friend.nickname)).performClick()
        // The input hint 发消息 marks the chat as open.
        waitForText("发消息")
    }

    @Test
    fun ownMessageIsRecalled() {
        // Posting as friend first makes the session appear in the list and leaves another user's
        // message to long-press later.
        server.im.post(friend, sessionId, "text", "开始")
        openChat()
        rule.onNode(hasSetTextAction()).performTextInput("撤回我")
        rule.onNode(hasText("发送")).performClick()
        rule.waitUntil(30_000) { server.im.messages.any { it.content == "撤回我" } }
        waitForText("撤回我")
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("发送中…")).fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasText("撤回我")).performTouchInput { longClick() }
        rule.onNode(hasText("撤回")).performClick()
        waitForText("你撤回了一条消息")
        // The recalled message's status on the server must be 2.
        assertEquals(2, server.im.messages.last { it.content == "撤回我" }.status)
        // Another's message offers no recall.
        rule.onNode(hasText("开始")).performTouchInput { longClick() }
        waitForText("回复")
        assertTrue(rule.onAllNodes(hasText("撤回")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun mergeCardShowsItsMessages() {
        val first = server.im.post(friend, sessionId, "text", "原消息一")
        val second = server.im.post(friend, sessionId, "text", "原消息二")
        val merge = server.im.merge(friend, sessionId, listOf(first.msgId, second.msgId), "我们的聊天记录")
        // The merge-forward message refers to the merge by ID in its JSON content, and the card
        // opens that merge's messages.
        server.im.post(friend, sessionId, "merge_forward", """{"merge_id":"${merge.mergeId}"}""")
        server.im.post(friend, sessionId, "share_novel", """{"book_id":1001,"book_name":"青云志","author":"林风"}""")
        openChat()
        waitForText("[聊天记录]")
        rule.onNode(hasText("[聊天记录]")).performClick()
        waitForText("我们的聊天记录")
        // Two nodes match: the original in the chat and its copy inside the merge view.
        rule.onAllNodes(hasText("原消息一")).assertCountEquals(2)
        rule.onNode(hasText("关闭")).performClick()
        waitForText("青云志")
    }

    @Test
    fun mediaUploadsWholeOrInPartsAndAVideoNeedsACover() {
        openMessagesTab()
        waitForText(friend.nickname)
        val repository = ImModule.repository
        // 1000 bytes are sent whole, while the large asset is two IM_PART_SIZE blocks plus 10
        // bytes. In parts of IM_PART_SIZE that is three parts, the last holding 10 bytes.
        val small = ByteArray(1000) { it.toByte() }
        val large = ByteArray(IM_PART_SIZE * 2 + 10) { (it * 7).toByte() }
        runBlocking {
            for (bytes in listOf(small, large)) {
                val asset = ImUploadAsset(bytes, "p.png", "png", "image/png", width = 10, height = 10)
                assertTrue(repository.sendMediaMessage(sessionId, ImPreparedMediaMessage("image", asset)).isSuccess)
            }
            // A video without a cover must fail with the message 视频缺少封面 and never create a video
            // message on the server.
            val video = ImUploadAsset(small, "v.mp4", "mp4", "video/mp4", durationSec = 3)
            val failed = repository.sendMediaMessage(sessionId, ImPreparedMediaMessage("video", video))
            assertEquals("视频缺少封面", failed.exceptionOrNull()?.message)
        }
        val images = server.im.messages.filter { it.senderUid == me.uid && it.msgType == "image" }
        // Stored sizes are checked in send order, 1000 then 2 × IM_PART_SIZE + 10. The large
        // file's bytes must also match exactly, so its parts are assembled in order.
        assertEquals(listOf(small.size, large.size), images.map { server.im.files.getValue(it.fileId!!).bytes!!.size })
        assertTrue(server.im.files.getValue(images[1].fileId!!).bytes!!.contentEquals(large))
        assertTrue(server.im.messages.none { it.msgType == "video" })
        // The failed video stays in the chat as failed.
        rule.onNode(hasText(friend.nickname)).performClick()
        waitForText("视频缺少封面", substring = true)
    }

    @Test
    fun novelCardOpensTheBook() {
        server.im.post(friend, sessionId, "share_novel", """{"book_id":1001,"book_name":"青云志","author":"林风"}""")
        openChat()
        waitForText("青云志")
        rule.onNode(hasText("青云志")).performClick()
        // The card leaves the chat for the book (its detail page).
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("发消息")).fetchSemanticsNodes().isEmpty() }
        waitForText("青云志")
    }
}

/*
 * Drives MainActivity through a Compose test rule against the shared in-process TestServer,
 * covering forwarding, merge forwarding, reply jumps, group mentions, drafts, the txt file preview
 * and the message home's notices and search. Each test first seeds the server with messages,
 * groups or files. It then taps through the UI by visible text and checks the outcome in the
 * server's own records through sentBy, not only on screen. waitForText, click, openChat and menu
 * are the polling helpers every step goes through. Every wait is capped at 30 seconds.
 */
package com.example.hutaoappv1.im

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.UserSession
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.server.BbsNotice
import standin.server.User
import standin.server.bbs
import standin.server.contacts
import standin.server.im

/** Forwarding, reply jumps, mentions, drafts, the txt preview and the notice rows, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ImForwardTest {
    /**
     * One server object serves all tests, so users, sessions and messages from earlier tests stay
     * in it; the nanoTime suffixes in logIn keep each test's rows apart.
     */
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var me: User
    private lateinit var friend: User
    private lateinit var other: User
    private lateinit var sessionId: String
    private lateinit var otherSessionId: String

    @Before
    fun logIn() {
        // The suffix makes emails and nicknames unique per test, which matters because nicknames
        // are later clicked as on-screen text and a duplicate would match another test's row.
        val n = System.nanoTime()
        me = server.users.create("me$n@test", "pw", "Me$n")
        friend = server.users.create("friend$n@test", "pw", "Friend$n")
        other = server.users.create("other$n@test", "pw", "Other$n")
        sessionId = server.im.directSession(me, friend)
        otherSessionId = server.im.directSession(me, other)
        // Gives the second session a last message, so it has a row in the message list; the search
        // test later expects this text under the other user's row.
        server.im.post(other, otherSessionId, "text", "在吗")
        // The app's session is logged in as me with a token the server issued, so requests from
        // the UI are made as this user.
        UserSession.onLoginSuccess(server.users.issueToken(me), mapOf("uid" to me.uid, "nickname" to me.nickname))
    }

    @After
    fun stopSync() = ImModule.stopSyncLoop()

    /**
     * Polls for up to 30 seconds; on timeout it rethrows with every text on screen joined by " |
     * ", so a failure shows what was shown instead.
     */
    private fun waitForText(text: String, substring: Boolean = false) = try {
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        // No node has the root below it, so this matcher passes every node and the dump gathers
        // the Text property of the whole tree.
        val shown = rule.onAllNodes(androidx.compose.ui.test.hasAnyDescendant(androidx.compose.ui.test.isRoot()).not()).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() } }.joinToString(" | ")
        throw AssertionError("no \"$text\" on screen: $shown", e)
    }

    /** Clicks the first node with [text], scrolling a list to it first where it is below the fold. */
    private fun click(text: String) {
        // The wait ends when the text is present, or when a scroll of the first scrollable list to
        // it succeeds; performScrollToNode throws when nothing matches, and runCatching turns that
        // into another poll.
        rule.waitUntil(30_000) {
            rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() ||
                runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
        }
        // A successful scroll does not mean the node is composed yet, so the text is awaited again
        // before the click.
        waitForText(text)
        // When the text shows more than once, for example as a chat title and a bubble, the first
        // match in tree order gets the click.
        rule.onAllNodes(hasText(text)).onFirst().performClick()
    }

    private fun openChat(title: String, expected: String) {
        click("消息")
        click(title)
        // The composer hint shows that the chat screen is open, and the expected message shows
        // that its history has loaded.
        waitForText("发消息")
        waitForText(expected)
    }

    private fun menu(bubbleText: String, action: String) {
        // A long press opens the bubble's action menu, whose item is then clicked by its text.
        rule.onAllNodes(hasText(bubbleText)).onFirst().performTouchInput { longClick() }
        click(action)
    }

    /**
     * Filters every message the server holds by sender, session and type string, so a check proves
     * the request arrived, not only that the UI showed it.
     */
    private fun sentBy(user: User, session: String, type: String) =
        server.im.messages.filter { it.senderUid == user.uid && it.sessionId == session && it.msgType == type }

    @Test
    fun oneMessageIsForwardedAndASelectionMergeForwarded() {
        server.im.post(friend, sessionId, "text", "消息甲")
        server.im.post(friend, sessionId, "text", "消息乙")
        openChat(friend.nickname, "消息乙")
        menu("消息甲", "转发")
        waitForText("转发到")
        click(other.nickname)
        // waitForIdle inside the poll lets pending UI work and the send run between checks.
        rule.waitUntil(30_000) { rule.waitForIdle(); sentBy(me, otherSessionId, "forward").isNotEmpty() }
        assertTrue(sentBy(me, otherSessionId, "forward").single().content.contains("消息甲"))
        waitForText("已转发到 ${other.nickname}")
        // Multi-select starts at one message; a tap adds another.
        menu("消息甲", "多选")
        waitForText("已选 1 条")
        rule.onNode(hasText("消息乙")).performClick()
        waitForText("已选 2 条")
        click("合并转发")
        waitForText("合并转发到")
        click(other.nickname)
        rule.waitUntil(30_000) { rule.waitForIdle(); sentBy(me, otherSessionId, "merge_forward").isNotEmpty() }
        // The merge id is cut out of the JSON content by string search; for content like
        // {"merge_id":"m1",…} it yields m1.
        val mergeId = sentBy(me, otherSessionId, "merge_forward").single().content.substringAfter("\"merge_id\":\"").substringBefore("\"")
        // The merged items keep chat order, the first selected message before the one tapped
        // later.
        assertEquals(listOf("消息甲", "消息乙"), server.im.merges.getValue(mergeId).items.map { it.content })
        // The selection ends with the merge forward; the composer is back.
        waitForText("已合并转发到 ${other.nickname}")
        waitForText("发消息")
    }

    /**
     * A forward whose chat is left before its answer comes is shown as sending, then as sent, never as failed;
     * one left before its request goes out is failed by the next sync start and sent by 重发.
     */
    @Test
    fun aForwardLeftAtOnceIsShownAsSentOrFailedAndResent() {
        server.im.post(friend, sessionId, "text", "消息甲")
        openChat(friend.nickname, "消息甲")
        menu("消息甲", "转发")
        waitForText("转发到")
        // No sync until the card is read: it shows what the send left. The stand-in has the forward
        // but holds it (and its answer) until the chat is left.
        ImModule.stopSyncLoop()
        // Holding the server.im monitor blocks the server's post, so the forward request stays in
        // flight while the chat is left.
        synchronized(server.im) {
            click(other.nickname)
            rule.waitUntil(30_000) {
                // Scans all thread stacks for a BLOCKED thread inside ImState.post, which shows
                // that the request has reached the server and is held there.
                Thread.getAllStackTraces().any { (thread, stack) -> thread.state == Thread.State.BLOCKED && stack.any { it.className == "standin.server.ImState" && it.methodName == "post" } }
            }
            // Back is pressed on the UI thread while the request is still blocked, so the chat is
            // left before the answer comes.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            rule.waitUntil(30_000) { rule.onAllNodes(hasText("发消息")).fetchSemanticsNodes().isEmpty() }
        }
        // Leaving the synchronized block releases the monitor; the held post then completes and
        // the forward is stored.
        rule.waitUntil(30_000) { sentBy(me, otherSessionId, "forward").isNotEmpty() }
        click(other.nickname)
        waitForText("[转发]")
        waitForText("发送中…")
        ImModule.startSyncLoop()
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("发送中…")).fetchSemanticsNodes().isEmpty() }
        // Once sync settles the status, the card must carry no failure text at all.
        assertTrue(rule.onAllNodes(hasText("发送失败", substring = true)).fetchSemanticsNodes().isEmpty())

        // Left in the same turn as the tap on the target (the frame that leaves runs at once), the forward is saved
        // but its request never goes out: the sync started again fails it, and 重发 delivers it.
        rule.onAllNodes(hasContentDescription("返回")).onFirst().performClick()
        openChat(friend.nickname, "消息甲")
        menu("消息甲", "转发")
        waitForText("转发到")
        val target = rule.onAllNodes(hasText(other.nickname)).fetchSemanticsNodes().first()
        // The target's click action and the back press run in one UI-thread runnable, so the chat
        // is left before the send request can start.
        rule.runOnUiThread {
            target.config[SemanticsActions.OnClick].action?.invoke()
            rule.activity.onBackPressedDispatcher.onBackPressed()
        }
        // Advances one frame so the leave takes effect.
        rule.mainClock.advanceTimeByFrame()
        click(other.nickname)
        waitForText("发送中…")
        ImModule.stopSyncLoop()
        // Restarting sync is what marks the unsent forward as failed with the timeout text awaited
        // below.
        ImModule.startSyncLoop()
        waitForText("发送失败：发送超时，请重试", substring = true)
        // Only the first forward reached the server; the second was saved locally but never sent.
        assertEquals(1, sentBy(me, otherSessionId, "forward").size)
        rule.onNode(hasText("点击重发", substring = true)).performClick()
        // The resend delivers the second one, bringing the count to 2.
        rule.waitUntil(30_000) { sentBy(me, otherSessionId, "forward").size == 2 }
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("发送失败", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aReplyJumpsToTheRepliedMessageOnAnOlderPage() {
        val original = server.im.post(friend, sessionId, "text", "最早的原话")
        // The 25 fillers keep the original out of the messages first shown, as the assertion after
        // openChat checks.
        repeat(25) { server.im.post(friend, sessionId, "text", "填充$it") }
        server.im.post(friend, sessionId, "text", "回复你", replyToMsgId = original.msgId)
        openChat(friend.nickname, "回复你")
        assertTrue(rule.onAllNodes(hasText("最早的原话")).fetchSemanticsNodes().isEmpty())
        // The quote in the reply reads "nickname：text"; tapping it must load older history until
        // the original is on screen.
        click("${friend.nickname}：最早的原话")
        waitForText("最早的原话")
    }

    @Test
    fun aSenderIsMentionedInAGroupAndTheDraftIsKept() {
        // friend owns the group and me is its member.
        val group = server.contacts.createGroup(friend, "读书会", listOf(me.uid))
        server.im.post(friend, group.sessionId, "text", "大家好")
        openChat("读书会", "大家好")
        menu("大家好", "@TA")
        waitForText("@${friend.nickname}", substring = true)
        rule.onNode(hasText("发送")).performClick()
        // A single mention is stored as one uid in atUids, so it is compared to friend.uid
        // directly.
        rule.waitUntil(30_000) { rule.waitForIdle(); sentBy(me, group.sessionId, "text").any { it.atUids == friend.uid } }
        // A mention taken out of the draft is not sent, though the text keeps an "@".
        menu("大家好", "@TA")
        waitForText("@${friend.nickname}", substring = true)
        // Replacing the whole text removes the mention; the "@" inside the email address does not
        // bring it back, so atUids stays null.
        rule.onNode(hasSetTextAction()).performTextReplacement("邮箱 a@b.c")
        rule.onNode(hasText("发送")).performClick()
        rule.waitUntil(30_000) { rule.waitForIdle(); sentBy(me, group.sessionId, "text").any { it.content.contains("a@b.c") } }
        // single also fails if more than one message holds the address.
        assertEquals(null, sentBy(me, group.sessionId, "text").single { it.content.contains("a@b.c") }.atUids)
        // A draft stays with its session when the chat is left and opened again.
        rule.onNode(hasSetTextAction()).performTextInput("没写完的话")
        // Leaving keeps the unsent text as a draft, and the session row shows it with the [草稿]
        // prefix.
        rule.onAllNodes(hasContentDescription("返回")).onFirst().performClick()
        waitForText("[草稿] 没写完的话")
        click("读书会")
        waitForText("没写完的话")
    }

    @Test
    fun aTxtFileIsPreviewedExportedAndForwarded() {
        // toByteArray encodes in UTF-8, the same bytes the preview decodes and the export must
        // write.
        val bytes = "第一章 开始\n正文内容".toByteArray()
        val file = server.im.newFile(friend.uid, mapOf("file_type" to "file", "file_ext" to "txt", "file_size" to bytes.size, "mime_type" to "text/plain", "file_name" to "小说.txt"))
        file.bytes = bytes
        // The bytes are set and the file confirmed on the server before the message points at it,
        // so the preview can fetch them.
        file.confirmed = true
        server.im.post(friend, sessionId, "file", """{"file_id":"${file.fileId}"}""", media = file)
        openChat(friend.nickname, "小说.txt")
        click("小说.txt")
        waitForText("第一章 开始", substring = true)
        // Export: the document the user creates gets the file.
        click("下载文件到手机")
        val target = Uri.parse("content://documents/export.txt")
        val written = ByteArrayOutputStream()
        // Robolectric routes any write to this content URI into the in-memory stream.
        shadowOf(rule.activity.contentResolver).registerOutputStream(target, written)
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        // Answers the create-document request the export started with RESULT_OK and the target
        // URI, as a document picker would.
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target))
        rule.waitUntil(30_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("文件已保存", ShadowToast.getTextOfLatestToast())
        // The export must copy the file byte for byte.
        assertTrue(written.toByteArray().contentEquals(bytes))
        // Forward: the file goes to another session as this user's file message.
        // A tap right after the document result can come to nothing: tap until the dialog shows.
        rule.waitUntil(30_000) {
            runCatching { rule.onNode(hasContentDescription("分享")).performClick() }
            runCatching { rule.waitUntil(3_000) { rule.onAllNodes(hasText("转发到聊天会话")).fetchSemanticsNodes().isNotEmpty() } }.isSuccess
        }
        click(other.nickname)
        rule.waitUntil(30_000) { rule.waitForIdle(); sentBy(me, otherSessionId, "file").isNotEmpty() }
        // The forwarded message must carry a fileId, which names a file record held by the server.
        val sent = server.im.files.getValue(sentBy(me, otherSessionId, "file").single().fileId!!)
        assertEquals("小说.txt", sent.name)
        assertTrue(sent.bytes!!.contentEquals(bytes))
    }

    @Test
    fun theMessagesHomeSearchesSessionsAndShowsNotices() {
        // A reply-type notice for me from the other user, whose text shows in the notice row.
        server.bbs.notices += BbsNotice(server.bbs.nextId(), me.uid, "reply", "收到回复", "${other.nickname}: 写得好", 0, 0, other.uid)
        server.im.post(friend, sessionId, "text", "你好")
        click("消息")
        waitForText("${other.nickname}: 写得好")
        waitForText(friend.nickname)
        // The search keeps the sessions whose name or last message matches.
        rule.onNode(hasSetTextAction()).performTextInput(other.nickname)
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(friend.nickname)).fetchSemanticsNodes().isEmpty() }
        waitForText("在吗")
        rule.onNode(hasSetTextAction()).performTextClearance()
        // The notice row opens the book-circle notices of its type.
        click("回复我的")
        waitForText("书圈通知")
        rule.waitUntil(30_000) { rule.waitForIdle(); server.bbs.notices.single { it.uid == me.uid }.isRead }
    }
}

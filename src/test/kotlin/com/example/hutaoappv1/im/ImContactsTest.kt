package com.example.hutaoappv1.im

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.User
import standin.server.contacts
import standin.server.im

/** Friends, friend requests, the user search, profiles and direct-chat settings, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ImContactsTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var me: User
    private lateinit var friend: User
    private var n = 0L

    @Before
    fun logIn() {
        n = System.nanoTime()
        me = server.users.create("me$n@test", "pw", "Me$n")
        friend = server.users.create("friend$n@test", "pw", "Friend$n")
        UserSession.onLoginSuccess(server.users.issueToken(me), mapOf("uid" to me.uid, "nickname" to me.nickname))
    }

    @After
    fun stopSync() = ImModule.stopSyncLoop()

    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the first node with [text] once it shows, scrolled into view where it sits in a scrolling column. */
    private fun click(text: String) {
        waitForText(text)
        val node = rule.onAllNodes(hasText(text)).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun openMessagesTab() = click("消息")

    private fun back() = clickIcon("返回")

    private fun clickIcon(description: String) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription(description)).onFirst().performClick()
    }

    @Test
    fun friendRequestsAreAnsweredAndStrangersFoundAndAsked() {
        server.contacts.befriend(me, friend)
        val asker = server.users.create("asker$n@test", "pw", "Asker$n")
        val refused = server.users.create("refused$n@test", "pw", "Refused$n")
        server.contacts.apply(asker, me, "我是Asker")
        Thread.sleep(5) // the newer request is listed first
        server.contacts.apply(refused, me, "我是Refused")
        val other = server.users.create("other$n@test", "pw", "Other$n")
        openMessagesTab()
        clickIcon("新建消息")
        waitForText("新的朋友")
        click("新的朋友")
        waitForText("我是Asker")
        rule.onAllNodes(hasText("同意"))[1].performClick()
        rule.waitUntil(10_000) { server.contacts.isFriend(me.uid, asker.uid) }
        rule.onAllNodes(hasText("拒绝")).onFirst().performClick()
        rule.waitUntil(10_000) { server.contacts.applies.values.any { it.fromUid == refused.uid && it.status == 2 } }
        assertFalse(server.contacts.isFriend(me.uid, refused.uid))
        waitForText("已拒绝")
        back()
        // The accepted asker is a friend now; the search offers the add button to strangers only.
        waitForText(asker.nickname)
        rule.onNode(hasSetTextAction()).performTextInput(other.nickname)
        click("搜索")
        waitForText("加好友")
        click("加好友")
        rule.waitUntil(10_000) { server.contacts.relation(me.uid, other.uid) == "pending_sent" }
        waitForText("好友申请已发送")
        waitForText("已申请")
        rule.onNode(hasSetTextAction()).performTextReplacement(friend.nickname)
        click("搜索")
        waitForText("已是好友")
        // A friend's row opens the direct chat once the session has come in by sync.
        rule.onAllNodes(hasText(friend.nickname)).onLast().performClick()
        waitForText("发消息")
    }

    @Test
    fun directChatSettingsChangeTheFriendship() {
        val sessionId = server.contacts.befriend(me, friend)
        server.im.post(friend, sessionId, "text", "看看设置")
        openMessagesTab()
        waitForText(friend.nickname)
        click(friend.nickname)
        waitForText("发消息")
        clickIcon("聊天设置")
        click("设置备注")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("老朋友")
        click("确认")
        rule.waitUntil(10_000) { server.contacts.link(me.uid, friend.uid)?.remark == "老朋友" }
        waitForText("备注已更新")
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.waitUntil(10_000) { server.im.membership(me.uid, sessionId).isTop }
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.waitUntil(10_000) { server.im.membership(me.uid, sessionId).notifyLevel == 0 }
        click("清空聊天记录")
        click("确认清空")
        rule.waitUntil(10_000) { server.im.membership(me.uid, sessionId).clearMsgId > 0 }
        click("拉黑")
        click("确认")
        rule.waitUntil(10_000) { server.contacts.link(me.uid, friend.uid)?.blocked == true }
        waitForText("取消拉黑")
        click("删除好友")
        click("确认删除")
        // Deleting hides the chat for the one who deleted.
        rule.waitUntil(10_000) { !server.contacts.isFriend(me.uid, friend.uid) && server.im.membership(me.uid, sessionId).isDeleted }
        // Back on the messages tab, past the chat: the deleted friend's chat is hidden.
        waitForText("暂无会话")
    }

    @Test
    fun aSendersProfileAsksThemToBeAFriend() {
        val stranger = server.users.create("zed$n@test", "pw", "Zed$n")
        val sessionId = server.im.directSession(me, stranger)
        server.im.post(stranger, sessionId, "text", "你好，我是Zed")
        openMessagesTab()
        waitForText(stranger.nickname)
        click(stranger.nickname)
        waitForText("发消息")
        click("Z")
        waitForText("ID: ${stranger.uid}")
        click("添加好友")
        rule.waitUntil(10_000) { server.contacts.relation(me.uid, stranger.uid) == "pending_sent" }
        waitForText("已发送好友申请，等待对方验证")
        assertEquals("请求添加你为好友", server.contacts.applies.values.first { it.fromUid == me.uid }.applyMsg)
        // Once they accept, the profile offers the chat.
        server.contacts.accept(server.contacts.applies.values.first { it.fromUid == me.uid })
        back()
        click("Z")
        waitForText("发消息")
        rule.onAllNodes(hasText("发消息")).onFirst().performClick()
        waitForText("你好，我是Zed")
    }
}

package com.example.hutaoappv1.im

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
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
import org.robolectric.Shadows.shadowOf
import java.io.File
import standin.server.User
import standin.server.contacts
import standin.server.im

/** Friends, friend requests, the user search, profiles, direct-chat settings, groups and the world channel, from MainActivity. */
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

    private fun waitForText(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the first node with [text] once it shows, scrolled into view where it sits in a scrolling column. */
    private fun click(text: String) {
        // A row of a long list is composed once the list scrolls to it.
        rule.waitUntil(30_000) {
            rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() ||
                runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
        }
        val node = rule.onAllNodes(hasText(text)).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Whether [text] shows, once the settings list is scrolled to it (members sit below the group's rows, hints above). */
    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() ||
        runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess

    private fun scrollTo(text: String) = rule.waitUntil(30_000) { shows(text) }

    /** The stand-in's messages, read while no request adds one. */
    private fun messages() = synchronized(server.im) { server.im.messages.toList() }

    private fun openMessagesTab() = click("消息")

    private fun back() = clickIcon("返回")

    /**
     * Opens the chat's settings, whose screen shows [expected]. Under a loaded machine a tap on the
     * chat's top bar sometimes comes to nothing, so it is tried again while the chat still shows.
     */
    private fun openChatSettings(expected: String) {
        repeat(3) {
            if (rule.onAllNodes(hasText(expected)).fetchSemanticsNodes().isNotEmpty()) return
            runCatching { clickIcon("聊天设置") }
            runCatching { rule.waitUntil(3_000) { rule.onAllNodes(hasText(expected)).fetchSemanticsNodes().isNotEmpty() } }
        }
        waitForText(expected)
    }

    /** Clicks [text] until [expected] shows (a tap can come to nothing the same way). */
    private fun clickUntil(text: String, expected: String) {
        repeat(3) {
            if (rule.onAllNodes(hasText(expected)).fetchSemanticsNodes().isNotEmpty()) return
            runCatching { click(text) }
            runCatching { rule.waitUntil(3_000) { shows(expected) } }
        }
        scrollTo(expected)
    }

    private fun clickIcon(description: String) {
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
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
        val blocked = server.users.create("blocked$n@test", "pw", "Blocked$n")
        server.contacts.befriend(me, blocked)
        server.contacts.link(me.uid, blocked.uid)!!.blocked = true
        openMessagesTab()
        clickIcon("新建消息")
        waitForText("新的朋友")
        // A blocked friend stays on the list, marked as blocked.
        waitForText("已拉黑")
        click("新的朋友")
        waitForText("我是Asker")
        rule.onAllNodes(hasText("同意"))[1].performClick()
        rule.waitUntil(30_000) { server.contacts.isFriend(me.uid, asker.uid) }
        rule.onAllNodes(hasText("拒绝")).onFirst().performClick()
        rule.waitUntil(30_000) { server.contacts.applies.values.any { it.fromUid == refused.uid && it.status == 2 } }
        assertFalse(server.contacts.isFriend(me.uid, refused.uid))
        waitForText("已拒绝")
        back()
        // The accepted asker is a friend now; the search offers the add button to strangers only.
        waitForText(asker.nickname)
        rule.onNode(hasSetTextAction()).performTextInput(other.nickname)
        click("搜索")
        waitForText("加好友")
        click("加好友")
        rule.waitUntil(30_000) { server.contacts.relation(me.uid, other.uid) == "pending_sent" }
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
        openChatSettings("设置备注")
        // The friend's row opens the profile once the chat's detail names the friend, whom the remark goes to
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(friend.nickname) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("设置备注")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("老朋友")
        click("确认")
        rule.waitUntil(30_000) { server.contacts.link(me.uid, friend.uid)?.remark == "老朋友" }
        waitForText("备注已更新")
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.waitUntil(30_000) { server.im.membership(me.uid, sessionId).isTop }
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.waitUntil(30_000) { server.im.membership(me.uid, sessionId).notifyLevel == 0 }
        click("清空聊天记录")
        click("确认清空")
        rule.waitUntil(30_000) { server.im.membership(me.uid, sessionId).clearMsgId > 0 }
        click("拉黑")
        click("确认")
        rule.waitUntil(30_000) { server.contacts.link(me.uid, friend.uid)?.blocked == true }
        waitForText("取消拉黑")
        click("删除好友")
        click("确认删除")
        // Deleting hides the chat for the one who deleted.
        rule.waitUntil(30_000) { !server.contacts.isFriend(me.uid, friend.uid) && server.im.membership(me.uid, sessionId).isDeleted }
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
        rule.waitUntil(30_000) { server.contacts.relation(me.uid, stranger.uid) == "pending_sent" }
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

    @Test
    fun aGroupIsCreatedAndManagedUntilItsOwnerHandsItOver() {
        val second = server.users.create("second$n@test", "pw", "Second$n")
        server.contacts.befriend(me, friend)
        server.contacts.befriend(me, second)
        openMessagesTab()
        clickIcon("新建消息")
        waitForText("发起群聊")
        click("发起群聊")
        waitForText(second.nickname)
        click(friend.nickname)
        click(second.nickname)
        rule.onNode(hasSetTextAction()).performTextInput("读书会")
        click("创建(2)")
        // The new group's chat opens.
        rule.waitUntil(30_000) { server.contacts.groups.values.any { it.ownerUid == me.uid } }
        val group = server.contacts.groups.values.first { it.ownerUid == me.uid }
        assertEquals(listOf(me.uid, friend.uid, second.uid).sorted(), server.contacts.sessionOf(group).members.sorted())
        waitForText("发消息")
        openChatSettings("群设置")
        scrollTo(second.nickname)
        clickUntil("群名称", "编辑群信息")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("本周读《青云志》")
        // A picked image is uploaded as the group's avatar, which the save then sets.
        click("更换群头像")
        val image = File(rule.activity.cacheDir, "group_avatar.png").also { f ->
            f.outputStream().use { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2F80ED.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        rule.runOnUiThread {
            val shadow = shadowOf(rule.activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        }
        waitForText("群头像已选中，保存后生效")
        clickUntil("保存", "群信息已更新")
        rule.waitUntil(30_000) { group.notice == "本周读《青云志》" && group.avatarFileId.isNotEmpty() }
        assertEquals(image.length(), server.im.files.getValue(group.avatarFileId).bytes?.size?.toLong())
        // The owner makes one friend an admin, removes the other, then hands the group over.
        clickUntil(second.nickname, "设为管理员")
        clickUntil("设为管理员", "已设为管理员")
        rule.waitUntil(30_000) { server.contacts.roleOf(group, second.uid) == 2 }
        clickUntil(friend.nickname, "移出群聊")
        clickUntil("移出群聊", "已移出群成员")
        rule.waitUntil(30_000) { friend.uid !in server.contacts.sessionOf(group).members }
        waitForText("群成员（2）")
        clickUntil(second.nickname, "转让群主")
        clickUntil("转让群主", "群主已转让")
        rule.waitUntil(30_000) { group.ownerUid == second.uid }
        // No longer the owner: the group can be left, not dissolved.
        rule.waitUntil(30_000) {
            runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("退出群聊")) }.isSuccess
        }
        assertTrue(rule.onAllNodes(hasText("解散群聊")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theOwnerDissolvesAGroupAndAMemberCannotManageIt() {
        val group = server.contacts.createGroup(friend, "旧群", listOf(me.uid))
        server.im.post(friend, group.sessionId, "text", "欢迎")
        openMessagesTab()
        waitForText("旧群")
        click("旧群")
        waitForText("发消息")
        openChatSettings("群设置")
        scrollTo(friend.nickname)
        // A member manages nobody and may not dissolve.
        clickUntil(friend.nickname, "仅群主或管理员可管理成员")
        assertTrue(rule.onAllNodes(hasText("解散群聊")).fetchSemanticsNodes().isEmpty())
        server.contacts.createGroup(me, "新群", listOf(friend.uid))
        back()
        back()
        waitForText("新群")
        click("新群")
        waitForText("发消息")
        openChatSettings("群设置")
        clickUntil("解散群聊", "确认解散")
        clickUntil("确认解散", "搜索会话")
        rule.waitUntil(30_000) { server.contacts.groups.values.any { it.ownerUid == me.uid && it.status == 2 } }
        waitForText("旧群")
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("新群")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theWorldChannelAndTheCustomerServiceChatOpenAsChats() {
        // The code offers no entry that calls im_cs_init or im_global_init: the stand-in opens them, as those calls would.
        server.contacts.csSession(me)
        val world = server.contacts.globalSession(friend)
        server.contacts.globalSession(me)
        server.im.post(friend, world.sessionId, "text", "世界你好$n")
        openMessagesTab()
        waitForText("客服")
        click("世界频道")
        waitForText("世界你好$n")
        rule.onNode(hasSetTextAction()).performTextInput("大家好$n")
        click("发送")
        rule.waitUntil(30_000) { messages().any { it.sessionId == world.sessionId && it.senderUid == me.uid && it.content == "大家好$n" } }
    }
}

/*
 * Tests the ways of joining a group: a QR link's preview, a join request the owner reviews, an
 * invite card, and the owner's QR code and friend invites. Each test starts MainActivity itself
 * through ActivityScenario, optionally with a VIEW intent carrying a QR link, and runs it inside
 * use so it is closed afterwards. Login happens first, so the launched app acts as me. The server
 * records then show the outcome: roleOf reads 1 after a join and 0 for a non-member, and the
 * apply, qrcode and invite maps hold the rest.
 */
package com.example.hutaoappv1.im

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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

/** Joining groups: by a QR link's preview, by a request the owner reviews, by an invite card; the group's QR code. */
@RunWith(RobolectricTestRunner::class)
class ImGroupJoinTest {
    private val server = TestServer.server

    @get:Rule
    val rule: ComposeTestRule = createEmptyComposeRule()

    private lateinit var me: User
    private lateinit var friend: User
    /**
     * The suffix set in logIn also goes into group names, keeping them unique on the shared
     * server.
     */
    private var n = 0L

    @Before
    fun logIn() {
        n = System.nanoTime()
        me = server.users.create("gme$n@test", "pw", "GMe$n")
        friend = server.users.create("gfriend$n@test", "pw", "GFriend$n")
        // Logged in before MainActivity starts, so a link that opens the app is followed by this user.
        UserSession.init(ApplicationProvider.getApplicationContext())
        UserSession.onLoginSuccess(server.users.issueToken(me), mapOf("uid" to me.uid, "nickname" to me.nickname))
    }

    @After
    fun stopSync() = ImModule.stopSyncLoop()

    /**
     * Without a link this is a plain launch; with one it is an ACTION_VIEW intent whose data is
     * the link, as when a QR link opens the app.
     */
    private fun launch(link: String? = null): ActivityScenario<MainActivity> {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent(context, MainActivity::class.java)
        if (link != null) intent.action = Intent.ACTION_VIEW
        if (link != null) intent.data = Uri.parse(link)
        return ActivityScenario.launch(intent)
    }

    /** Waits until [text] shows, scrolled into view when it sits in a scrolled-away part of a list (a hint above the rows). */
    private fun waitForText(text: String) = rule.waitUntil(30_000) {
        // The wait ends when the text is shown, or when the first scrollable list scrolls to it; a
        // failed scroll throws and is retried.
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() ||
            runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun click(text: String) {
        waitForText(text)
        val node = rule.onAllNodes(hasText(text)).onFirst()
        // Scrolling is tried but not required, since a node outside a scrollable parent throws
        // here.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun clickButton(text: String) {
        // Requiring a click action and the enabled state skips labels with the same text and
        // buttons disabled while a request runs; for example, 申请加入 is both awaited as text and
        // clicked as a button.
        val button = hasText(text) and hasClickAction() and isEnabled()
        rule.waitUntil(30_000) { rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(button).onFirst().performClick()
    }

    /** Opens the group chat [name] from the messages tab, then its settings. */
    private fun openGroupSettings(name: String) {
        click("消息")
        // The row may sit below the notice rows and newer chats: click scrolls the list to it.
        click(name)
        waitForText("发消息")
        // Up to three tries tap the settings icon and wait 3 seconds each, returning as soon as
        // 群设置 shows; the final wait gives the full 30 seconds.
        repeat(3) {
            if (rule.onAllNodes(hasText("群设置")).fetchSemanticsNodes().isNotEmpty()) return
            runCatching { rule.onAllNodes(hasContentDescription("聊天设置")).onFirst().performClick() }
            runCatching { rule.waitUntil(3_000) { rule.onAllNodes(hasText("群设置")).fetchSemanticsNodes().isNotEmpty() } }
        }
        waitForText("群设置")
    }

    @Test
    fun aGroupsQrLinkOpensItsPreviewAndJoinsIt() {
        val group = server.contacts.createGroup(friend, "扫码群$n", emptyList())
        val code = server.contacts.createQrcode(group, friend)
        // qrcodeContent gives the link encoded in the code; launching with it opens the group's
        // preview.
        launch(server.contacts.qrcodeContent(code)).use {
            waitForText("扫码群$n")
            waitForText("群主：${friend.nickname}")
            clickButton("加入群聊")
            // The group's chat opens once the join is through.
            rule.waitUntil(30_000) { server.contacts.roleOf(group, me.uid) == 1 }
            waitForText("发消息")
            // The single join counts as one use of the code.
            assertEquals(1, code.uses)
        }
    }

    @Test
    fun aJoinRequestWaitsForTheOwnersReview() {
        val group = server.contacts.createGroup(friend, "审核群$n", emptyList())
        // With joinType 2 a join becomes a request: an apply record is made and the role stays 0.
        group.joinType = 2
        val code = server.contacts.createQrcode(group, friend)
        launch(server.contacts.qrcodeContent(code)).use {
            waitForText("申请加入")
            rule.onNode(hasSetTextAction()).performTextInput("想一起读书")
            clickButton("申请加入")
            waitForText("入群申请已提交，等待管理员审批")
            val apply = server.contacts.groupApplies.values.single { it.groupId == group.groupId }
            // The three fields are compared as one list, so a mismatch shows them all.
            assertEquals(listOf("想一起读书", "qrcode", me.uid), listOf(apply.applyReason, apply.joinSource, apply.uid))
            assertEquals(0, server.contacts.roleOf(group, me.uid))
        }
        // A revoked code no longer opens the preview.
        server.contacts.qrcodes.getValue(code.codeHash).revoked = true
        launch(server.contacts.qrcodeContent(code)).use {
            waitForText("群聊不存在或二维码已失效")
        }
    }

    @Test
    fun theOwnerAcceptsOneRequestAndRejectsAnother() {
        val group = server.contacts.createGroup(me, "我的群$n", listOf(friend.uid))
        group.joinType = 2
        server.im.post(friend, group.sessionId, "text", "欢迎")
        val asker = server.users.create("gask$n@test", "pw", "Asker$n")
        val other = server.users.create("goth$n@test", "pw", "Other$n")
        server.contacts.applyToGroup(group, asker.uid, "我是Asker", "search")
        // other applies second, so its request is the newer one.
        server.contacts.applyToGroup(group, other.uid, "我是Other", "search")
        launch().use {
            openGroupSettings("我的群$n")
            click("入群申请")
            waitForText("我是Asker")
            waitForText("入群申请（2）")
            // The newer request is listed first.
            rule.onAllNodes(hasText("同意")).onLast().performClick()
            rule.waitUntil(30_000) { server.contacts.roleOf(group, asker.uid) == 1 }
            waitForText("已同意 ${asker.nickname} 入群")
            waitForText("入群申请（1）")
            // Only other's request is left, so the first enabled 拒绝 button is its own.
            clickButton("拒绝")
            waitForText("已拒绝 ${other.nickname} 的申请")
            assertEquals(0, server.contacts.roleOf(group, other.uid))
            waitForText("暂无入群申请")
            // The handled ones stay listed under 显示已处理.
            rule.onNode(androidx.compose.ui.test.isToggleable()).performClick()
            waitForText("已拒绝")
        }
    }

    @Test
    fun anInviteCardIsAcceptedAndTheGroupsChatComesIn() {
        // Befriending puts the invite card in a direct chat with friend.
        server.contacts.befriend(me, friend)
        val group = server.contacts.createGroup(friend, "邀请群$n", emptyList())
        server.contacts.invite(group, friend, me)
        launch().use {
            click("消息")
            waitForText(friend.nickname)
            click(friend.nickname)
            waitForText("[群邀请]")
            click("邀请群$n")
            waitForText("邀请你加入群聊")
            clickButton("接受邀请")
            rule.waitUntil(30_000) { server.contacts.roleOf(group, me.uid) == 1 }
            waitForText("已处理邀请，请返回消息页查看会话")
            // A ticket is answered once.
            clickButton("拒绝邀请")
            waitForText("邀请已处理")
        }
    }

    @Test
    fun theOwnerMakesAndRevokesTheGroupsQrCodeAndInvitesAFriend() {
        server.contacts.befriend(me, friend)
        val invitee = server.users.create("ginv$n@test", "pw", "Invitee$n")
        server.contacts.befriend(me, invitee)
        val group = server.contacts.createGroup(me, "二维码群$n", listOf(friend.uid))
        server.im.post(friend, group.sessionId, "text", "来了")
        launch().use {
            openGroupSettings("二维码群$n")
            click("群二维码")
            // Opening the QR page creates the code on the server; single then requires exactly one
            // for the group.
            rule.waitUntil(30_000) { server.contacts.qrcodes.values.any { it.groupId == group.groupId } }
            waitForText("撤销二维码")
            val code = server.contacts.qrcodes.values.single { it.groupId == group.groupId }
            clickButton("撤销二维码")
            rule.waitUntil(30_000) { code.revoked }
            waitForText("群二维码已撤销")
            // Friends already in the group are not offered.
            click("邀请好友")
            waitForText(invitee.nickname)
            assertTrue(rule.onAllNodes(hasText(friend.nickname)).fetchSemanticsNodes().isEmpty())
            click(invitee.nickname)
            // The button's label counts the selected friends, one here.
            clickButton("邀请(1)")
            waitForText("群邀请已发送")
            val invite = server.contacts.invites.values.single { it.groupId == group.groupId }
            assertEquals(invitee.uid, invite.inviteeUid)
            // The messages are copied under the server.im lock, since server threads may add to
            // them; assertFalse of none means some group_invite message carries the ticket hash.
            assertFalse(synchronized(server.im) { server.im.messages.toList() }.none { it.msgType == "group_invite" && it.content.contains(invite.ticketHash) })
        }
    }
}

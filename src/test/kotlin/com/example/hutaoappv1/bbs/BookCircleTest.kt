/*
 * Drives the 书圈 tab of MainActivity through Compose UI tests under Robolectric. Users and posts
 * are created directly on the test server, and each test then checks both what the screens show
 * and what the server recorded. freshScreens empties BookCircleUiStateCache and logs out before
 * every test, so a feed or board list cached by an earlier test cannot satisfy a wait. Tests that
 * need a signed-in user call login before openTab. waitForText and click search the unmerged tree,
 * so text inside merged clickable rows is still found.
 */
package com.example.hutaoappv1.bbs

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.reader3.back
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.ui.screens.BookCircleUiStateCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.User
import standin.server.bbs

/** The book circle from the 书圈 tab: boards, the feed, likes, a post and its replies. */
@RunWith(RobolectricTestRunner::class)
class BookCircleTest {
    /**
     * Users and posts are created on this server without going through the app, so the app sees
     * them only when it loads them.
     */
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * BookCircleUiStateCache is written through its type name, so its state lives beyond one
     * activity; without this reset, one test's feed could show up in the next.
     */
    @Before
    fun freshScreens() {
        BookCircleUiStateCache.home = null
        BookCircleUiStateCache.categories.clear()
        UserSession.logout()
    }

    /**
     * Creates the user on the server and stores a server-issued token plus uid and nickname in
     * UserSession. The email is built from the nickname, so two calls with one nickname ask the
     * server for the same address.
     */
    private fun login(nickname: String): User {
        val user = server.users.create("$nickname@example.com", "secret", nickname)
        UserSession.onLoginSuccess(server.users.issueToken(user), mapOf("uid" to user.uid, "nickname" to nickname))
        return user
    }

    /**
     * Polls for up to 30 seconds until some node's text equals the argument; hasText matches whole
     * text by default, so a label that only contains it does not count.
     */
    private fun waitForText(text: String) = rule.waitUntil(timeoutMillis = 30_000) {
        rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * When a label appears more than once, onFirst takes the first match in tree order.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text), useUnmergedTree = true).onFirst().performClick()

    /**
     * The bottom-bar item is the selectable node with a 书圈 descendant; waiting for 综合讨论 makes sure
     * the tab's content has loaded before the test goes on.
     */
    private fun openTab() {
        rule.onNode(isSelectable() and hasAnyDescendant(hasText("书圈")), useUnmergedTree = true).performClick()
        waitForText("综合讨论")
    }

    @Test
    fun aBoardShowsItsChannelsRulesAndPosts() {
        val author = server.users.create("author0@example.com", "secret", "作者零")
        // The post is seeded before the tab opens, so the board's first load can include it.
        server.bbs.addPost(author.uid, 22, "本周推荐书单", "三本好书")
        openTab()
        rule.onNode(hasText("书评推荐") and hasClickAction()).performClick()
        waitForText("本周推荐书单")
        // 版规 must show the rules text; then 推荐 must list the post again.
        click("版规")
        waitForText("书评请注明书名，剧透请提前说明")
        click("推荐")
        waitForText("本周推荐书单")
        click("书评")
        // Success here means the title is absent, since the 书评 channel is expected not to list
        // this post.
        rule.waitUntil(timeoutMillis = 30_000) {
            rule.onAllNodes(hasText("本周推荐书单"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
        }
        // opened again from the state kept on leaving (书评): another channel, then 书评 again loads it
        rule.back()
        rule.onNode(hasText("书评推荐") and hasClickAction()).performClick()
        click("推荐")
        waitForText("本周推荐书单")
        click("书评")
        rule.waitUntil(timeoutMillis = 30_000) {
            rule.onAllNodes(hasText("本周推荐书单"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun aBoardWithoutPostsSaysSo() {
        openTab()
        rule.onNode(hasText("作者交流") and hasClickAction()).performClick()
        // No post is seeded here, so opening 作者交流 must end on the empty-board message.
        waitForText("当前板块还没有帖子")
    }

    @Test
    fun aGuestIsSentToLoginToLikeOrOpenAPost() {
        openTab()
        rule.waitUntil(timeoutMillis = 30_000) {
            rule.onAllNodes(hasContentDescription("点赞"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        // No one logged in, so the like is tried as a guest; the button is scrolled into view
        // first, and a screen asking for the password shows the guest was sent to log in.
        rule.onAllNodes(hasContentDescription("点赞")).onFirst().performScrollTo().performClick()
        waitForText("请输入密码")
    }

    @Test
    fun likingAPostFromTheFeedIsKeptByTheServer() {
        val author = server.users.create("author1@example.com", "secret", "作者甲")
        val post = server.bbs.addPost(author.uid, 12, "求推荐科幻小说", "最好是硬科幻")
        val me = login("读者乙")
        openTab()
        waitForText("求推荐科幻小说")
        rule.onAllNodes(hasContentDescription("点赞")).onFirst().performScrollTo().performClick()
        // Polls the server's likes for the user's uid, so the like must reach the server and not
        // only change the icon.
        rule.waitUntil(timeoutMillis = 30_000) { me.uid in post.likes }
        // The icon's description turning to 取消点赞 shows the app also reflects the liked state.
        rule.waitUntil(timeoutMillis = 30_000) {
            rule.onAllNodes(hasContentDescription("取消点赞"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        // Exactly one like is recorded for the single tap.
        assertEquals(1, post.likes.size)
    }

    @Test
    fun aReplyIsPostedPinnedAndDeletedOnThePostPage() {
        // The logged-in user is the post's author.
        val me = login("楼主丙")
        val post = server.bbs.addPost(me.uid, 21, "我的第一篇书评", "这本书写得很好。")
        openTab()
        waitForText("我的第一篇书评")
        click("我的第一篇书评")
        waitForText("这本书写得很好。")
        waitForText("还没有回复，来抢沙发吧")
        // onNode fails unless exactly one node accepts text input, so this also checks that the
        // reply box is the page's only editable field.
        rule.onNode(hasSetTextAction()).performTextInput("沙发")
        click("发送")
        // A reply on this post with status 1 is taken as posted; the count label and the 置顶 action
        // are then checked on screen.
        rule.waitUntil(timeoutMillis = 30_000) { server.bbs.replies.any { it.postId == post.postId && it.status == 1 } }
        waitForText("回复 1")
        waitForText("置顶")
        // the post's author may pin a root reply
        rule.onNode(hasText("置顶"), useUnmergedTree = true).performScrollTo().performClick()
        waitForText("取消置顶")
        // The server's reply is checked after the label turns into 取消置顶, so the pin was stored and
        // not only drawn.
        assertTrue(server.bbs.replies.first { it.postId == post.postId }.isTop)
        rule.onNode(hasText("删除"), useUnmergedTree = true).performScrollTo().performClick()
        waitForText("删除后该回复及其子回复可能一起移除，确定继续吗？")
        // While the confirmation is open, more than one node reads 删除; requiring a dialog ancestor
        // picks the dialog's button.
        rule.onNode(hasText("删除") and hasAnyAncestor(isDialog()), useUnmergedTree = true).performClick()
        waitForText("还没有回复，来抢沙发吧")
        // The reply is still on the server, now with status 2, while the page is back to its
        // empty-replies message.
        assertEquals(2, server.bbs.replies.first { it.postId == post.postId }.status)
    }

    @Test
    fun aLockedPostNeedsTheGrowthLevel() {
        val author = server.users.create("author2@example.com", "secret", "作者丁")
        // readLevelMin = 3 locks the body; login here sets no level, and the expected message
        // gives the reader's level as Lv.1.
        server.bbs.addPost(author.uid, 11, "高级讨论帖", "只给老书友看的内容", readLevelMin = 3)
        login("新人戊")
        openTab()
        waitForText("高级讨论帖")
        click("高级讨论帖")
        waitForText("成长等级达到 Lv.3 才能查看（当前 Lv.1）")
        // The body text must be missing from the tree altogether, not just scrolled out of view.
        assertTrue(rule.onAllNodes(hasText("只给老书友看的内容"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
    }
}

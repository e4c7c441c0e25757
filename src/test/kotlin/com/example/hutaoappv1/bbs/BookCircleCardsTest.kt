/*
 * Runs MainActivity against TestServer's server to publish a book-circle post that carries two
 * cards: a chapter card picked from the reading history and a card of the user's older post. The
 * test then checks the content blocks stored on the server and the post page. login creates a
 * user, starts a UserSession and clears BookCircleUiStateCache so the tab loads fresh data, and
 * cleanUp resets the same state after each test. Screens are reached by waiting for texts and
 * clicking the nodes that carry them.
 */
package com.example.hutaoappv1.bbs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTextExactly
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.ui.screens.BookCircleUiStateCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.User
import standin.server.bbs
import standin.server.bookshelf

/** Publishing with a book card and a post card, and what the post page makes of them. */
@RunWith(RobolectricTestRunner::class)
class BookCircleCardsTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun cleanUp() {
        BookCircleUiStateCache.home = null
        BookCircleUiStateCache.categories.clear()
        UserSession.logout()
    }

    /**
     * The cache is cleared before login so the tab does not show a home feed cached for an earlier
     * user.
     */
    private fun login(nickname: String): User {
        BookCircleUiStateCache.home = null
        BookCircleUiStateCache.categories.clear()
        val user = server.users.create("$nickname@example.com", "secret", nickname)
        UserSession.onLoginSuccess(server.users.issueToken(user), mapOf("uid" to user.uid, "nickname" to nickname))
        return user
    }

    /**
     * Polls for up to 30 s over the unmerged tree. On timeout it rethrows with every text on
     * screen joined by " | ", so a failure shows what was there instead.
     */
    private fun waitForText(text: String) = try {
        rule.waitUntil(timeoutMillis = 30_000) { rule.waitForIdle(); rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        // A negated hasTextExactly with no strings matches every node that has some text.
        val shown = rule.onAllNodes(hasTextExactly(*emptyArray<String>()).not(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.joinToString(" | ")
        throw AssertionError("'$text' not shown; screen: $shown", e)
    }

    /**
     * Only clickable nodes with the text count, and the first one is taken when several match.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

    /**
     * Scrolls the node into view first, for buttons lower down in the form.
     */
    private fun clickInForm(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performScrollTo().performClick()

    private fun field(placeholder: String) = rule.onNode(hasSetTextAction() and hasText(placeholder))

    @Test
    fun aPostCarriesAChapterCardFromTheHistoryAndACardOfMyOlderPost() {
        val me = login("贴卡人")
        // History for book 1001 at chapter 100102; these are the ids the book block must carry.
        server.bookshelf.recordRead(me, 1001, 100102, 30)
        val older = server.bbs.addPost(me.uid, 11, "我的旧帖", "以前写的内容")
        // The bottom-bar tab is a selectable node, and its "书圈" text sits in a descendant.
        rule.onNode(isSelectable() and hasAnyDescendant(hasText("书圈")), useUnmergedTree = true).performClick()
        waitForText("综合讨论")
        click("发帖")
        waitForText("书评推荐")
        click("书评推荐")
        waitForText("推荐")
        click("推荐")
        field("输入帖子标题，最多 200 字").performTextInput("推荐青云志")
        field("输入文字内容...").performTextInput("第二章最精彩")

        clickInForm("插入书籍卡片")
        // Under the test rule's unconfined dispatcher the sheet's first history fetch resumes on an IO
        // thread and can land while the sheet is still in its first composition, which then keeps the
        // spinner; on a device it resumes on the main thread. Choosing the tab again fetches it with the
        // sheet up.
        waitForText("书架列表")
        click("书架列表")
        waitForText("暂无书籍")
        click("阅读历史")
        waitForText("青云志")
        click("青云志")
        // the chapter step marks the chapter the history is at
        waitForText("读到这里")
        // Picking the chapter makes the form show "书籍：" plus the chapter title as the attached
        // card.
        click("第二章 青云山下")
        waitForText("书籍：第二章 青云山下")

        clickInForm("插入帖子卡片")
        waitForText("我的旧帖")
        click("我的旧帖")
        waitForText("帖子：我的旧帖")

        click("发布")
        // The new post is found on the server as this user's post that is not the older one.
        rule.waitUntil(timeoutMillis = 30_000) { server.bbs.posts.any { it.authorUid == me.uid && it.postId != older.postId } }
        val post = server.bbs.posts.first { it.authorUid == me.uid && it.postId != older.postId }
        val book = post.content.first { it["type"] == "book" }
        // Block fields may arrive as any Number type, so both are converted to Long before
        // comparing.
        assertEquals(listOf(1001L, 100102L), listOf((book["book_id"] as Number).toLong(), (book["article_id"] as Number).toLong()))
        assertEquals(older.postId, (post.content.first { it["type"] == "post" }["post_id"] as Number).toLong())

        // the post page shows both cards; the post card opens the older post
        waitForText("📖 第二章 青云山下")
        // The post card is clickable. Opening it shows the older post's body text.
        clickInForm("帖子：我的旧帖")
        waitForText("以前写的内容")
    }

}

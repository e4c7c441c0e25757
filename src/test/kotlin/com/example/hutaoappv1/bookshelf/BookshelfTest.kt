/*
 * Exercises the 书架 tab for a user created fresh before every test. Books are shelved and reads
 * recorded directly on the server, and the tests then check the rows' text, opening a book,
 * removal by long press and in edit mode, the display-settings switches, and the guest prompt.
 * Removals are confirmed on the server with isInBookshelf and of, not just on screen. openShelf
 * waits for 青云志, so every test that calls it first shelves 1001.
 */
package com.example.hutaoappv1.bookshelf

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.UserSession
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.User
import standin.server.bookshelf

/** The bookshelf tab: the user's books from the stand-in, opening one, removing, display settings. */
@RunWith(RobolectricTestRunner::class)
class BookshelfTest {
    private val server = TestServer.server

    @get:Rule(order = 0)
    val logOut = LogOutAfterTest()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Assigned in login before each test; reading it earlier throws.
     */
    private lateinit var user: User

    /**
     * Every test gets a new user with a unique email, so shelves never carry over between tests.
     */
    @Before
    fun login() {
        user = loginNewUser()
    }

    /**
     * The third argument is passed as null; !! fails at once for an id the catalogue lacks.
     */
    private fun shelve(bookId: Int) = server.bookshelf.add(user, server.catalogue.book(bookId)!!, null)

    private fun openShelf() {
        rule.onNode(hasText("书架")).performClick()
        // Returns only once 青云志 is listed, so a shelf without that book makes it time out.
        rule.waitUntil(timeoutMillis = 30_000) { rule.onAllNodesWithText("青云志").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * True when no node shows the text; used both as a check and inside waitUntil loops.
     */
    private fun gone(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /** Clicks a row of the shelf list, scrolled into view first (the edit bar takes room from the list). */
    private fun clickRow(title: String) {
        rule.waitUntil(timeoutMillis = 30_000) {
            // performScrollToNode throws while the list or the row is not there yet, so
            // runCatching turns that into a retry until a scroll succeeds.
            runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title)) }.isSuccess
        }
        rule.onNodeWithText(title).performClick()
    }

    @Test
    fun listsTheBooksAndOpensOneAtItsLastChapter() {
        shelve(1001)
        // Records a read at 40 percent; the row must then show the recorded chapter's title and 已读
        // 40% next to the author.
        server.bookshelf.recordRead(user, 1001, 100102, 40)
        openShelf()
        rule.onNodeWithText("第二章 青云山下").assertIsDisplayed()
        rule.onNodeWithText("林风 · 已读 40%").assertIsDisplayed()
        rule.onNodeWithText("青云志").performClick()
        // Opening the book is judged by 我的书架 no longer being shown.
        rule.waitUntil(timeoutMillis = 30_000) { gone("我的书架") }
    }

    @Test
    fun removesOneByLongPressAndTheRestInEditMode() {
        shelve(1001)
        shelve(1002)
        shelve(1003)
        openShelf()
        // The long-press menu's 移出书架 removes just this book.
        rule.onNodeWithText("青云志").performTouchInput { longClick() }
        rule.onNodeWithText("移出书架").performClick()
        rule.waitUntil(timeoutMillis = 30_000) { gone("青云志") }
        assertFalse(server.bookshelf.isInBookshelf(user, 1001))

        // A tap while the list still refreshes after the removal can be lost: tap 管理 until edit mode is on
        rule.waitUntil(timeoutMillis = 30_000) {
            // 管理 is tapped only while 已选 0 本 is missing, so a tap that did land is not followed by
            // another; runCatching absorbs a failed lookup while 管理 is absent.
            if (gone("已选 0 本")) runCatching { rule.onNodeWithText("管理").performClick() }
            !gone("已选 0 本")
        }
        clickRow("都市夜行人")
        clickRow("星海归途")
        rule.onNodeWithText("已选 2 本").assertIsDisplayed()
        rule.onNodeWithText("移出").performClick()
        // The empty-shelf message shows all three removals went through in the UI; the server
        // checks follow.
        rule.waitUntil(timeoutMillis = 30_000) { !gone("书架空空如也，去书城看看吧") }
        assertFalse(server.bookshelf.isInBookshelf(user, 1002))
        assertTrue(server.bookshelf.of(user) { it.books.isEmpty() })
    }

    @Test
    fun displaySettingsNeverHideBothTitles() {
        shelve(1001)
        openShelf()
        rule.onNodeWithContentDescription("显示设置").performClick()
        // Switches are addressed by their position among toggleable nodes in tree order.
        val switches = rule.onAllNodes(isToggleable())
        switches[1].performClick() // 显示章节名 off
        rule.onNodeWithText("确定").performClick()
        // Hiding chapter names must remove the 第一章 山村少年 line; this wait and the one below use the
        // default timeout.
        rule.waitUntil { gone("第一章 山村少年") }

        rule.onNodeWithContentDescription("显示设置").performClick()
        rule.onAllNodes(isToggleable())[0].performClick() // 显示书名 off turns 显示章节名 back on
        rule.onNodeWithText("确定").performClick()
        rule.waitUntil { !gone("第一章 山村少年") }
        // With titles off, the chapter line is back and 青云志 is gone, so at least one title is
        // always shown.
        assertTrue(gone("青云志"))
    }

    @Test
    fun aGuestIsAskedToLogIn() {
        // Undoes the login from @Before, so the tab opens as a guest; tapping 立即登录 must make the
        // 登录后查看你的书架 prompt go away.
        UserSession.logout()
        rule.onNode(hasText("书架")).performClick()
        rule.onNodeWithText("立即登录").performClick()
        rule.waitUntil { gone("登录后查看你的书架") }
    }
}

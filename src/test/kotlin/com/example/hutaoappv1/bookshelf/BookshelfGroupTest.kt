/*
 * Checks shelf groups end to end for a fresh user. Books or groups are set up directly on the
 * server, the test drives the 书架 tab's 分组 and 书籍 views, and after each UI action it reads the
 * user's shelf back through server.bookshelf.of to confirm the change was stored. waitFor and
 * waitGone poll the merged tree for up to 30 seconds. Count labels such as 0 本 and 1 本 serve as
 * the signal that a save has finished.
 */
package com.example.hutaoappv1.bookshelf

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.bookshelf

/** Bookshelf groups: create one, put a book in it, open it, take the book out, delete the group. */
@RunWith(RobolectricTestRunner::class)
class BookshelfGroupTest {
    private val server = TestServer.server

    @get:Rule(order = 0)
    val logOut = LogOutAfterTest()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Succeeds once some node's merged text equals the argument exactly.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(timeoutMillis = 30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The opposite of waitFor: used after removals, it succeeds once no node shows the text.
     */
    private fun waitGone(text: String) =
        rule.waitUntil(timeoutMillis = 30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun groupsHoldBooksAndOpenTheirDetail() {
        val user = loginNewUser()
        // catalogue.book returns a nullable book; !! makes an unknown id fail here instead of
        // later.
        server.bookshelf.add(user, server.catalogue.book(1001)!!, null)
        rule.onNode(hasText("书架")).performClick()
        waitFor("青云志")

        // 分组 tab: create 玄幻
        rule.onNodeWithText("分组").performClick()
        rule.onNodeWithText("+ 新建分组").performClick()
        // onFirst takes the first editable node on screen when more than one exists.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("玄幻")
        rule.onNodeWithText("保存").performClick()
        // 0 本 appearing shows the new, empty group was saved and listed.
        waitFor("0 本")

        // long press a book: add it to the group; the strip shows the group with its count
        rule.onNodeWithText("书籍").performClick()
        // The long press brings up an action naming the existing group, 加入分组「玄幻」.
        rule.onNodeWithText("青云志").performTouchInput { longClick() }
        rule.onNodeWithText("加入分组「玄幻」").performClick()
        waitFor("1 本")
        // single() also asserts the user has exactly one group; its stored article ids must be
        // exactly the one book's.
        assertEquals(listOf(100101), server.bookshelf.of(user) { s -> s.groups.single().articleIds.toList() })

        // the group's detail lists the book; edit mode takes it out of the group
        rule.onNodeWithText("玄幻").performClick()
        // The wait is on 第一章 山村少年, text the group's detail page shows for the book.
        waitFor("第一章 山村少年")
        rule.onNodeWithText("管理").performClick()
        rule.onNodeWithText("青云志").performClick()
        // In 管理 mode, tapping the title selects the book instead of opening it, and the counter
        // confirms one selection.
        rule.onNodeWithText("已选 1 本").assertIsDisplayed()
        rule.onNodeWithText("移出").performClick()
        waitGone("青云志")
        // single() still finds the group, now with no ids: 移出 removes books from the group, not
        // the group.
        assertEquals(0, server.bookshelf.of(user) { s -> s.groups.single().articleIds.size })
    }

    @Test
    fun aRevealedGroupIsDeletedAfterConfirmation() {
        val user = loginNewUser()
        // The group is written straight into the user's shelf state with an id from newGroupId,
        // skipping the create dialog.
        server.bookshelf.of(user) { s -> s.groups.add(standin.server.ShelfGroup(server.bookshelf.newGroupId(), "都市", "夜读")) }
        rule.onNode(hasText("书架")).performClick()
        rule.onNodeWithText("分组").performClick()
        waitFor("都市")
        // A long press on the group reveals its 删除 action.
        rule.onNodeWithText("都市").performTouchInput { longClick() }
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("确定删除分组「都市」吗？分组内的书籍不会移出书架。").assertIsDisplayed()
        // the dialog's confirm button is the last 删除 on screen
        val confirm = rule.onAllNodesWithText("删除")
        // Indexing by the node count minus one reaches the last 删除 however many labels come before
        // it.
        confirm[confirm.fetchSemanticsNodes().size - 1].performClick()
        waitGone("都市")
        // The server holds no groups after confirmation.
        assertEquals(0, server.bookshelf.of(user) { s -> s.groups.size })
    }
}

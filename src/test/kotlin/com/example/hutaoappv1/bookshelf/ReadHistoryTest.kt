/*
 * Checks the reading-history pages end to end through MainActivity against TestServer. readSome
 * creates and logs in a fresh user and records three reads on the server. The V2 page is reached
 * through the profile tab, and the classic page by showing ReadHistoryRoute under the classic
 * style. The tests check which rows show, where a tap navigates, and which deletions reach the
 * server. The style is reset to V2 after each test so the next test starts from the default style.
 */
package com.example.hutaoappv1.bookshelf

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.ReadHistoryRoute
import com.example.hutaoappv1.ReaderRoute
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.AppStyleVersion
import com.example.hutaoappv1.data.model.AppStyleVersionStore
import com.example.hutaoappv1.data.model.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.User
import standin.server.bookshelf

/** Reading history (the profile's entry pushes ReadHistoryRoute): the V2 page, and the classic one: open, swipe to delete, batch delete. */
@RunWith(RobolectricTestRunner::class)
class ReadHistoryTest {
    private val server = TestServer.server

    @get:Rule(order = 0)
    val logOut = LogOutAfterTest()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The reads are recorded as book, article and progress: 1001/100102 at 60, 1002/100201 at 10,
     * then 1003/100301 at 90.
     */
    private fun readSome(level: Int = 1): User = loginNewUser(level).also { user ->
        server.bookshelf.recordRead(user, 1001, 100102, 60)
        server.bookshelf.recordRead(user, 1002, 100201, 10)
        server.bookshelf.recordRead(user, 1003, 100301, 90)
    }

    /**
     * The server's history for the user, as article ids in the server's own order.
     */
    private fun historyOf(user: User) = server.bookshelf.of(user) { s -> s.history.map { it.articleId } }

    private fun classicStyle() = AppStyleVersionStore.setVersion(AppStyleVersion.CLASSIC)

    @After
    fun backToV2() = AppStyleVersionStore.setVersion(AppStyleVersion.V2)

    @Test
    fun theV2PageFromTheProfileTabOpensARecordInTheReader() {
        readSome(level = 2)
        rule.onAllNodes(hasText("我的")).onFirst().performClick()
        rule.onNodeWithText("阅读历史").performScrollTo().performClick()
        // The row for 1001's chapter is the sign the fetched page has arrived.
        rule.waitUntil(timeoutMillis = 30_000) { shown("读到: 第二章 青云山下") }
        rule.onNodeWithText("青云志").performClick()
        // the reader shows the chapter the record names (at the record's progress)
        rule.waitUntil(timeoutMillis = 30_000) {
            rule.onAllNodes(hasText("白衣道人", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        // logged out, the page opened again shows none of that user's records
        UserSession.logout()
        // Two back presses leave the reader and then the history page, returning to the profile.
        repeat(2) { rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        rule.onNodeWithText("阅读历史").performScrollTo().performClick()
        rule.waitUntil(timeoutMillis = 30_000) { shown("暂无阅读记录") }
        assertFalse(shown("青云志"))
    }

    @Test
    fun opensARecordInTheReaderWithItsBookAndChapter() {
        readSome()
        classicStyle()
        val nav = rule.showRoute(ReadHistoryRoute)
        rule.waitUntil(timeoutMillis = 30_000) { shown("读到: 第二章 青云山下") }
        rule.onNodeWithText("青云志").performClick()
        rule.waitForIdle()
        // The tap on the first record's title pushes the reader with that record's book id,
        // article id and title.
        assertEquals(ReaderRoute(1001, 100102, "青云志"), nav.stack.last())
        UserSession.logout()
        rule.showRoute(ReadHistoryRoute)
        rule.waitUntil(timeoutMillis = 30_000) { shown("登录后查看阅读记录") }
        assertFalse(shown("青云志"))
    }

    @Test
    fun deletesOneBySwipeAndOthersInBatch() {
        val user = readSome()
        classicStyle()
        rule.showRoute(ReadHistoryRoute)
        rule.waitUntil(timeoutMillis = 30_000) { shown("星海归途") }
        rule.onNodeWithText("星海归途").performTouchInput { swipeLeft() }
        rule.onNodeWithText("删除").performClick()
        // Deleting 100301, the newest read, leaves [100201, 100102]. The server lists history
        // newest first, the reverse of the order the reads were recorded in.
        rule.waitUntil(timeoutMillis = 30_000) { !shown("星海归途") && historyOf(user) == listOf(100201, 100102) }

        rule.onNodeWithText("编辑").performClick()
        rule.onNodeWithText("都市夜行人").performClick()
        rule.onNodeWithText("青云志").performClick()
        // The button counts the selected entries, so two picks label it 删除(2).
        rule.onNodeWithText("删除(2)").performClick()
        rule.waitUntil(timeoutMillis = 30_000) { !shown("都市夜行人") && historyOf(user).isEmpty() }
    }
}

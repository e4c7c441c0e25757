/*
 * Tests bookshelf search for a fresh user with two books shelved on the server. The search page is
 * opened from the 书架 tab, typing an author name must filter out the other book, and tapping the
 * remaining title must open it. shown checks the merged tree for an exact text match, and the
 * waits poll it.
 */
package com.example.hutaoappv1.bookshelf

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.bookshelf

/** Search my bookshelf: filter by title or author, then open the result. */
@RunWith(RobolectricTestRunner::class)
class BookshelfSearchTest {
    private val server = TestServer.server

    @get:Rule(order = 0)
    val logOut = LogOutAfterTest()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun findsABookByAuthorAndOpensIt() {
        val user = loginNewUser()
        // Two books are shelved so that the filter has something to remove.
        listOf(1001, 1002).forEach { server.bookshelf.add(user, server.catalogue.book(it)!!, null) }
        rule.onNode(hasText("书架")).performClick()
        rule.waitUntil(timeoutMillis = 30_000) { shown("青云志") }
        rule.onNodeWithContentDescription("搜索书架").performClick()
        // The search page lists shelved books before any query; this wait confirms it has loaded.
        rule.waitUntil(timeoutMillis = 30_000) { shown("读到: 第一章 雨夜") }

        rule.onNode(hasSetTextAction()).performTextInput("陈墨")
        // The filter has taken effect once the other book's 读到 line is gone; this wait uses
        // waitUntil's default timeout.
        rule.waitUntil { !shown("读到: 第一章 山村少年") }
        // Opening is judged below by no node with a text-input action remaining.
        rule.onNodeWithText("都市夜行人").performClick()
        // the search page gives way to the reader
        rule.waitUntil(timeoutMillis = 30_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
    }
}

/*
 * Checks the 我的缓存 page. All chapters of one book go into ArticleCache but only one is made
 * permanent, and the page must list that one alone, open it in the reader and delete it. The cache
 * is filled before login and before the page opens. The final assert reads ArticleCache directly,
 * so the delete must reach the cache and not only the list.
 */
package com.example.hutaoappv1.bookshelf

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.reader3.waitForText
import com.example.hutaoappv1.ui.reader_v3.ArticleCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My offline cache (the V2 profile's 我的缓存 row pushes MyCacheRoute): the permanent caches, open one, delete one. */
@RunWith(RobolectricTestRunner::class)
class MyCacheTest {
    private val server = TestServer.server

    @get:Rule(order = 0)
    val logOut = LogOutAfterTest()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun listsPermanentCachesOpensAndDeletes() {
        val book = server.catalogue.book(1002)!!
        // Every chapter is cached with its titles, so the permanent flag, not caching alone,
        // decides what the page lists.
        book.chapters.forEach { c ->
            ArticleCache.cacheArticle(book.id, c.id, c.content, articleTitle = c.title, bookTitle = book.title)
        }
        ArticleCache.makePermanent(book.id, 100202)
        loginNewUser(level = 2)
        rule.onAllNodes(hasText("我的")).onFirst().performClick()
        rule.onNodeWithText("我的缓存").performScrollTo().performClick()
        rule.onNodeWithText("第二章 委托").assertExists()
        // A chapter that is cached but not made permanent must not appear.
        assertEquals(0, rule.onAllNodesWithText("第一章 雨夜").fetchSemanticsNodes().size)

        rule.onNodeWithText("第二章 委托").performClick()
        // Matched as a substring of the chapter body the reader shows.
        rule.waitForText("办公室的门被敲响", substring = true)

        // Back goes through the activity's back dispatcher to return to the cache list.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        rule.onNodeWithContentDescription("删除").performClick()
        // The empty-state text is matched whole, including its line break.
        rule.onNodeWithText("暂无离线缓存\n在阅读器中可将章节设为永久缓存").assertExists()
        assertFalse(ArticleCache.isCached(book.id, 100202))
    }
}

package com.example.hutaoappv1.bookshelf

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.MyCacheRoute
import com.example.hutaoappv1.ReaderRoute
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.ui.reader_v3.ArticleCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My offline cache (the profile's entry pushes MyCacheRoute): the permanent caches, open one, delete one. */
@RunWith(RobolectricTestRunner::class)
class MyCacheTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun listsPermanentCachesOpensAndDeletes() {
        val book = server.catalogue.book(1002)!!
        book.chapters.forEach { c ->
            ArticleCache.cacheArticle(book.id, c.id, c.content, articleTitle = c.title, bookTitle = book.title)
        }
        ArticleCache.makePermanent(book.id, 100202)
        val nav = rule.showRoute(MyCacheRoute)
        rule.onNodeWithText("第二章 委托").assertExists()
        assertEquals(0, rule.onAllNodesWithText("第一章 雨夜").fetchSemanticsNodes().size)

        rule.onNodeWithText("第二章 委托").performClick()
        rule.waitForIdle()
        assertEquals(ReaderRoute(1002, 100202, "都市夜行人"), nav.stack.last())

        nav.pop()
        rule.waitForIdle()
        rule.onNodeWithContentDescription("删除").performClick()
        rule.onNodeWithText("暂无离线缓存\n在阅读器中可将章节设为永久缓存").assertExists()
        assertFalse(ArticleCache.isCached(book.id, 100202))
    }
}

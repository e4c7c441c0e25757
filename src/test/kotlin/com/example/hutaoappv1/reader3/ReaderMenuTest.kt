package com.example.hutaoappv1.reader3

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.ReaderRoute
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.ui.reader_v3.ArticleCache
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.Chapter
import standin.server.reader

/** Reader v3: the menu, next/previous chapter, the catalogue (search, refresh, jump) and the offline cache. */
@RunWith(RobolectricTestRunner::class)
class ReaderMenuTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** The chapter a test publishes leaves the shared catalogue again, so other tests see the seed. */
    @After
    fun dropPublishedChapter() {
        server.catalogue.book(1002)?.chapters?.removeAll { it.id == 100209 }
        server.reader.sourceChapters.remove(1002)
    }

    private fun openFirstChapter() {
        rule.loginReader(level = 2)
        rule.open(ReaderRoute(1002, 100201, "都市夜行人"))
        rule.waitForText("雨下了一整夜。", substring = true)
    }

    private fun click(text: String, substring: Boolean = false) {
        rule.waitForText(text, substring)
        rule.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).onLast().performClick()
    }

    /** A chapter button answers only once the neighbouring chapters are known. */
    private fun clickEnabled(text: String) {
        val button = hasText(text) and hasClickAction() and isEnabled()
        rule.waitUntil(30_000) { rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(button).onLast().performClick()
    }

    @Test
    fun theMenuTurnsToTheNextChapterAndBack() {
        openFirstChapter()
        click("雨下了一整夜。", substring = true)
        clickEnabled("下一章")
        rule.waitForText("办公室的门被敲响。", substring = true)
        click("办公室的门被敲响。", substring = true)
        clickEnabled("上一章")
        rule.waitForText("雨下了一整夜。", substring = true)
    }

    @Test
    fun theCatalogueSearchesRefreshesAndJumps() {
        server.reader.publishAtSource(1002, Chapter(100209, "第三章 旧案", "档案袋里只有一张泛黄的照片。"))
        openFirstChapter()
        click("雨下了一整夜。", substring = true)
        click("目录")
        rule.waitForText("第二章 委托")
        rule.onNode(hasSetTextAction(), useUnmergedTree = true).performTextInput("委托")
        click("第二章 委托")
        rule.waitForText("办公室的门被敲响。", substring = true)

        click("办公室的门被敲响。", substring = true)
        click("目录")
        rule.onNode(androidx.compose.ui.test.hasContentDescription("刷新"), useUnmergedTree = true).performClick()
        click("确认刷新")
        rule.waitForText("第三章 旧案")
        click("第三章 旧案")
        rule.waitForText("档案袋里只有一张泛黄的照片。", substring = true)
    }

    @Test
    fun theChapterIsCachedForOfflineReading() {
        openFirstChapter()
        click("雨下了一整夜。", substring = true)
        rule.onNode(androidx.compose.ui.test.hasContentDescription("更多"), useUnmergedTree = true).performClick()
        click("缓存本章")
        rule.waitUntil(30_000) { ArticleCache.isPermanent(1002, 100201) }
        rule.onNode(androidx.compose.ui.test.hasContentDescription("更多"), useUnmergedTree = true).performClick()
        rule.waitForText("已缓存本章")
        assertTrue(ArticleCache.isCached(1002, 100201))
    }
}

/*
 * Checks the v3 reader's bookshelf and settings actions against the shared TestServer and the
 * local ReaderConfigStore. Each test logs in, opens chapter 100101 of book 1001 and opens the menu
 * by tapping the chapter's text. It then checks the server's shelf, the stored config or the text
 * on screen. Page mode is chosen by saving ReaderConfig on the UI thread before the route opens,
 * so the reader starts in it.
 */
package com.example.hutaoappv1.reader3

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.ReaderRoute
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.data.model.ReaderConfigStore
import com.example.hutaoappv1.data.model.ReadingMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.ShelfGroup
import standin.server.bookshelf

/** Reader v3: the bookshelf toggle and group sheet, the settings (saved), page mode and the layout diagnosis. */
@RunWith(RobolectricTestRunner::class)
class ReaderShelfSettingsTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun click(text: String, substring: Boolean = false) {
        rule.waitForText(text, substring)
        rule.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).onLast().performClick()
    }

    /**
     * Waits for a fragment of the chapter's opening and taps it; the menu counts as open once 设置
     * is shown.
     */
    private fun openMenu() {
        rule.waitForText("林凡", substring = true)
        click("林凡", substring = true)
        rule.waitForText("设置")
    }

    @Test
    fun theBookGoesOnTheShelfAndTheGroupSheetListsTheGroups() {
        val user = rule.loginReader(level = 2)
        // Creates a shelf group on the server before the reader opens, so the group sheet has one
        // to list.
        server.bookshelf.of(user) { s -> ShelfGroup(server.bookshelf.newGroupId(), "玄幻收藏", "").also { s.groups.add(it) } }
        rule.open(ReaderRoute(1001, 100101, "青云志"))
        openMenu()
        rule.onNode(hasContentDescription("加入书架"), useUnmergedTree = true).performClick()
        // Adding to the shelf reaches the server asynchronously, so the test waits on the server's
        // shelf before opening 加入分组.
        rule.waitUntil(30_000) { server.bookshelf.isInBookshelf(user, 1001) }
        click("加入分组")
        rule.waitForText("玄幻收藏")
    }

    @Test
    fun aBiggerFontIsSaved() {
        rule.loginReader(level = 2)
        rule.open(ReaderRoute(1001, 100101, "青云志"))
        openMenu()
        click("设置")
        rule.onNode(hasContentDescription("增加字号"), useUnmergedTree = true).performClick()
        // The preferences tab is taken as the last 偏好 match, since the label can occur in more
        // than one node.
        rule.onAllNodes(hasText("偏好"), useUnmergedTree = true).onLast().performClick()
        click("显示段评图标")
        // Reads the saved config back into a fresh default object; its font size must be exactly
        // one above the default, with zero tolerance.
        val saved = ReaderConfig().also { ReaderConfigStore.load(it) }
        assertEquals(ReaderConfig().fontSize + 1f, saved.fontSize, 0f)

        rule.waitForText("隐藏滚动指示器")
    }

    @Test
    fun pageModeShowsThePageAndTheChapterEndAfterIt() {
        rule.loginReader(level = 2)
        rule.runOnUiThread {
            // Loads the saved settings first, so only the reading mode changes when the config is
            // saved.
            val config = ReaderConfig().also { ReaderConfigStore.load(it) }
            config.readingMode = ReadingMode.PAGE
            ReaderConfigStore.save(config)
        }
        rule.open(ReaderRoute(1001, 100101, "青云志"))
        rule.waitForText("第一章 山村少年")
        rule.waitForText("%", substring = true)
        // A left swipe turns past the first page; 本章完 marks the chapter-end page that follows it.
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.waitForText("本章完")
    }

    @Test
    fun theLayoutDiagnosisShowsTheReport() {
        rule.loginReader(level = 2)
        rule.open(ReaderRoute(1001, 100101, "青云志"))
        openMenu()
        rule.onNode(hasContentDescription("更多"), useUnmergedTree = true).performClick()
        click("排版诊断")
        // The report's header line must show, and a 复制 button must be offered with it.
        rule.waitForText("===== Reader 排版诊断 =====", substring = true)
        assertTrue(rule.onAllNodes(hasText("复制"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty())
    }
}

/*
 * Robolectric tests of reader v1 (LEGACY) driven through MainActivity against TestServer: reading
 * and moving between chapters, turning pages past a chapter's end, the menu's catalogue, settings,
 * bookshelf and listen panel, the level check and a local text file. Each test logs in a reader,
 * opens a route and waits for known text. @Before selects LEGACY on the UI thread, and @After
 * restores V3 and removes the temporary chapter that the page-turn test inserts into book 1003.
 */
package com.example.hutaoappv1.reader12

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.TextLayoutResult
import com.example.hutaoappv1.LocalTextReaderRoute
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.ReaderRoute
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.data.model.ReaderConfigStore
import com.example.hutaoappv1.data.model.ReaderVersion
import com.example.hutaoappv1.data.model.ReaderVersionStore
import com.example.hutaoappv1.reader3.loginReader
import com.example.hutaoappv1.reader3.open
import com.example.hutaoappv1.reader3.waitForText
import com.example.hutaoappv1.tts.ReaderTtsController
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.Chapter

/** Reader v1 (LEGACY) chosen in ReaderVersionStore: the chapter, its menu (catalogue, settings), the bookshelf, listening and a local text. */
@RunWith(RobolectricTestRunner::class)
class ReaderV1Test {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun chooseV1() = rule.runOnUiThread { ReaderVersionStore.setVersion(ReaderVersion.LEGACY) }

    @After
    fun back() {
        ReaderVersionStore.setVersion(ReaderVersion.V3)
        dropPagedChapter()
    }

    @Test
    fun readsAChapterAndMovesToTheNextAndBack() = rule.readNextChapterAndBackThenLeave()

    /** In page mode the last page stays (a chapter of several pages), and a turn past it opens the next chapter. */
    @Test
    fun pageModeTurnsPastTheChapterEndIntoTheNextChapter() {
        // a chapter of several pages before 星海's first
        TestServer.server.catalogue.book(1003)!!.chapters.add(0, Chapter(PAGED_CHAPTER_ID, "序章 星图", (1..40).joinToString("\n") { "第${it}段，星图上的光点缓缓移动。" }))
        rule.loginReader(level = 2)
        rule.choosePageMode()
        rule.open(ReaderRoute(1003, PAGED_CHAPTER_ID, "星海"))
        // From here the test turns pages by swiping left on the root and reads the progress label
        // to tell where it is.
        rule.waitForText("第1段，", substring = true)
        fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
        // the reading progress under the page
        fun progress() = rule.onAllNodes(hasText("%", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }.firstOrNull { Regex("""\d+\.\d%""").matches(it) }
        fun turn() = rule.onRoot().performTouchInput { swipeLeft() }
        // Each time the check finds the progress not yet at 100.0%, it swipes one page. Polling
        // the check therefore turns page by page until the last page. The progress pattern needs
        // one decimal, so a label such as 100.0% matches and 100% does not.
        rule.waitUntil(30_000) { (progress() == "100.0%").also { if (!it) turn() } }
        // from the last page only turns on: through the page announcing the next chapter into it
        rule.waitUntil(30_000) {
            // This is text of 星海's own first chapter, which now follows the chapter inserted at
            // index 0. Seeing it means the reader crossed into the next chapter.
            val turned = shown("休眠舱的灯闪了三下。")
            // Swipes only while still on the last page or on the page that announces the next
            // chapter, so no extra swipe is made once the next chapter is showing.
            if (!turned && (progress() == "100.0%" || shown("继续翻页进入下一章"))) turn()
            turned
        }
    }

    /** The menu's 目录 lists the book's chapters and opens the one chosen. */
    @Test
    fun theMenusCatalogueOpensAnotherChapter() {
        rule.openFirstChapterMenu()
        rule.onNodeWithText("目录").performClick()
        rule.waitForText("第三章 拜师")
        rule.onNodeWithText("第三章 拜师").performClick()
        rule.waitForText("林凡跪在大殿之中，三叩首。", substring = true)
    }

    /** The menu's 设置: a bigger font is saved, and the chapter's text is drawn in it. */
    @Test
    fun theMenusSettingsSaveAndApplyABiggerFont() {
        rule.openFirstChapterMenu()
        rule.onNodeWithText("设置").performClick()
        rule.onNode(hasContentDescription("增加字号"), useUnmergedTree = true).performClick()
        // The expected size is the default font size plus 1, which is what one tap on 增加字号 should
        // give.
        val bigger = ReaderConfig().fontSize + 1f
        // Reloading the stored config shows the bigger size was saved, not only shown.
        assertEquals(bigger, ReaderConfig().also { ReaderConfigStore.load(it) }.fontSize, 0f)
        val layouts = mutableListOf<TextLayoutResult>()
        rule.onAllNodes(hasText("清晨的山村笼罩在薄雾之中。", substring = true), useUnmergedTree = true).onFirst()
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertEquals(bigger, layouts.single().layoutInput.style.fontSize.value, 0f)
    }

    @Test
    fun theMenuTogglesTheBookshelf() {
        rule.openFirstChapterMenu()
        rule.onNodeWithText("加书架").performClick()
        // The label changes to 移出书架 once the book is on the shelf.
        rule.waitForText("移出书架")
    }

    /** The menu's 听书 opens v1's listen panel on this chapter: the chapter's recorded audio is listed. */
    @Test
    fun theMenuOpensTheListenPanelOnTheChapter() {
        rule.openFirstChapterMenu()
        rule.onNodeWithText("听书").performClick()
        // The listen panel loads before its 其他 tab can be chosen; that tab lists the chapter's
        // episodes.
        rule.waitForText("其他")
        rule.onNodeWithText("其他").performClick()
        rule.waitForText("第1集 山村少年")
        // Stops ReaderTtsController on the UI thread so that nothing started by the panel keeps
        // running after the test.
        rule.runOnUiThread { ReaderTtsController.stop() }
    }

    @Test
    fun aNewUserBelowLevelTwoIsRefused() {
        rule.loginReader(level = 1)
        rule.open(ReaderRoute(1001, 100102, "青云志"))
        // A level-1 reader gets this refusal text instead of the chapter.
        rule.waitForText("暂无看书权限，请前往个人中心领取")
    }

    @Test
    fun aLocalTextFileOpensInReaderV1() {
        // The file lives in the activity's cache dir and has two lines, so it needs no server.
        val file = File(rule.activity.cacheDir, "v1.txt").apply { writeText("第一行文字。\n第二行文字。") }
        rule.open(LocalTextReaderRoute("笔记", "file://${file.absolutePath}"))
        // Waiting for the second line shows the whole file was read, not only its first line.
        rule.waitForText("第二行文字。", substring = true)
    }
}

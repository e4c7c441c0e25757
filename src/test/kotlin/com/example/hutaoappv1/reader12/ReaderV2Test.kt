/*
 * Robolectric tests of reader v2 against TestServer: the shared reading scenario, simulation page
 * turns across a chapter's end, the catalogue and bookshelf from the menu, the level check and a
 * local text file. @Before selects V2 on the UI thread and @After puts V3 back, so later tests see
 * the default reader.
 */
package com.example.hutaoappv1.reader12

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.example.hutaoappv1.LocalTextReaderRoute
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.ReaderRoute
import com.example.hutaoappv1.data.model.ReaderVersion
import com.example.hutaoappv1.data.model.ReaderVersionStore
import com.example.hutaoappv1.reader3.loginReader
import com.example.hutaoappv1.reader3.open
import com.example.hutaoappv1.reader3.waitForText
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reader v2 chosen in ReaderVersionStore: the chapter, its menu, the catalogue, the bookshelf and a local text. */
@RunWith(RobolectricTestRunner::class)
class ReaderV2Test {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun chooseV2() = rule.runOnUiThread { ReaderVersionStore.setVersion(ReaderVersion.V2) }

    @After
    fun back() = ReaderVersionStore.setVersion(ReaderVersion.V3)

    @Test
    fun readsAChapterAndMovesToTheNextAndBack() = rule.readNextChapterAndBackThenLeave()

    @Test
    fun simulationPagesTurnToTheChapterEndAndIntoTheNextChapter() {
        rule.loginReader(level = 2)
        rule.choosePageMode()
        rule.open(ReaderRoute(1001, 100101, "青云志"))
        rule.waitForText("清晨的山村笼罩在薄雾之中。", substring = true)
        // The test expects a single swipe from the first page to reach the 本章完 end page.
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.waitForText("本章完")
        // The wait for an enabled 下一章 ensures the next chapter is known before the test turns past
        // the end page.
        rule.waitForEnabled("下一章")
        rule.onRoot().performTouchInput { swipeLeft() }
        // Two more swipes leave the end page and enter chapter 100102, whose text is awaited
        // below.
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.waitForText("青云山下人来人往。", substring = true)
    }

    @Test
    fun theCatalogueOpensAChapterAndTheBookshelfToggles() {
        rule.openFirstChapterMenu()
        // v2 labels the shelf button 加入书架, where v1 uses 加书架. The wait below checks that it flips
        // to 移出书架.
        rule.onNodeWithText("加入书架").performClick()
        rule.waitForText("移出书架")
        rule.onNodeWithText("目录").performClick()
        rule.waitForText("第三章 拜师")
        rule.onNodeWithText("第三章 拜师").performClick()
        rule.waitForText("林凡跪在大殿之中，三叩首。", substring = true)
    }

    @Test
    fun aNewUserBelowLevelTwoIsRefused() {
        rule.loginReader(level = 1)
        rule.open(ReaderRoute(1001, 100102, "青云志"))
        rule.waitForText("暂无看书权限，请前往个人中心领取")
    }

    @Test
    fun aLocalTextFileOpensInReaderV2() {
        // A two-line file in the cache dir, opened through a file URI. The second line shows that
        // the whole text was read.
        val file = File(rule.activity.cacheDir, "v2.txt").apply { writeText("第一行文字。\n第二行文字。") }
        rule.open(LocalTextReaderRoute("笔记", "file://${file.absolutePath}"))
        rule.waitForText("第二行文字。", substring = true)
    }
}

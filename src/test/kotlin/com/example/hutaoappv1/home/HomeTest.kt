/*
 * UI tests of the home tab against the shared test server, each starting MainActivity fresh
 * through the compose rule. Most tests log in a new user with logInNewUser, type or tap, and wait
 * with waitForText for network results. One test switches the app style to CLASSIC, and the After
 * hook sets it back to V2 so the next test starts on the V2 home.
 */
package com.example.hutaoappv1.home

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.AppStyleVersion
import com.example.hutaoappv1.data.model.AppStyleVersionStore
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home tab from MainActivity: V2 and classic home, rankings, search and parse, book detail. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun backToV2() = AppStyleVersionStore.setVersion(AppStyleVersion.V2)

    /**
     * useUnmergedTree = false matches merged semantics, so a clickable row whose text sits in a
     * child node still matches; the first match is clicked.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction(), useUnmergedTree = false).onFirst().performClick()

    @Test
    fun v2HomeShowsHotSearchesAndTheLongRankingOpensBookDetail() {
        rule.logInNewUser("reader")
        rule.waitForText("热门搜索")
        rule.waitForText("星海归途")
        click("排行")
        click("长篇")
        rule.waitForText("陈墨")
        click("都市夜行人")
        rule.waitForText("第二章 委托")
        // Checked in the unmerged tree, where the heading's text is its own node.
        rule.onNodeWithTextExists("目录（2章）")
        click("第二章 委托")
        // The bookshelf button vanishing shows that tapping the chapter left the detail page.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("加入书架")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun searchSuggestsTitlesAndACandidateOpensItsBook() {
        rule.logInNewUser("searcher")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("星海")
        rule.waitForText("星海归途")
        click("星海归途")
        // parse.php lists the title as a candidate; parsing the candidate opens its detail
        rule.waitForText("纸糊")
        rule.waitForText("苏远", substring = true)
        rule.onAllNodes(hasText("苏远", substring = true) and hasClickAction()).onFirst().performClick()
        rule.waitForText("第一章 苏醒")
    }

    @Test
    fun parsingNeedsALoginAndOffersOne() {
        // No user is logged in here, so the parse request is refused.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("1001")
        click("解析")
        // parse.php's refusal stays on its own source tab; the search falls back to 超级搜索
        rule.waitForText("超级搜索")
        click("纸糊")
        rule.waitForText("请先登录")
        click("去登录")
        // The login button disappearing shows the tap navigated away from the prompt.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("去登录")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun twoSearchesShowInTheHistoryOneIsRemovedThenAllAreCleared() {
        // a history entry's remove icon, inside the entry's chip
        fun removeIcon(text: String) = hasContentDescription("删除") and hasAnyAncestor(hasText(text))
        rule.logInNewUser("historian")
        val field = rule.onAllNodes(hasSetTextAction()).onFirst()
        field.performTextInput("无此书甲")
        click("解析")
        field.performTextReplacement("无此书乙")
        click("解析")
        // Each search adds one history chip. Waiting until each entry has exactly one remove icon
        // also shows that no duplicate entry was added.
        rule.waitUntil(30_000) { listOf("无此书甲", "无此书乙").all { rule.onAllNodes(removeIcon(it)).fetchSemanticsNodes().size == 1 } }
        // a tap searches the entry again
        rule.onNode(hasText("无此书甲") and hasClickAction() and hasSetTextAction().not()).performClick()
        rule.waitUntil(30_000) { rule.onAllNodes(hasSetTextAction() and hasText("无此书甲")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(removeIcon("无此书甲")).performClick()
        rule.waitUntil(30_000) { rule.onAllNodes(removeIcon("无此书甲")).fetchSemanticsNodes().isEmpty() }
        rule.onNode(removeIcon("无此书乙")).assertExists()
        click("清空")
        rule.waitUntil(30_000) { rule.onAllNodes(removeIcon("无此书乙")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun classicHomeRanksChaptersAndOpensTheReader() {
        // Switched on the UI thread. The classic home shows the 总榜 ranking with its chapter list.
        rule.runOnUiThread { AppStyleVersionStore.setVersion(AppStyleVersion.CLASSIC) }
        rule.waitForText("总榜")
        rule.waitForText("第一章 山村少年")
        click("第一章 山村少年")
        // The ranking tab 反榜 vanishing shows the chapter tap opened the reader.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("反榜")).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Asserts that at least one node in the unmerged tree carries this exact text.
     */
    private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onNodeWithTextExists(text: String) =
        onAllNodes(hasText(text), useUnmergedTree = true).onFirst().assertExists()
}

/*
 * Robolectric tests of reader v2's comments against TestServer. A chapter comment is posted from
 * the menu's comment sheet and must show in the reloaded list and on the server. A paragraph
 * comment is posted from a long-press in page mode and must be stored with the right chapter and
 * paragraph index. @Before selects V2 on the UI thread and @After restores V3. Neither test adds a
 * chapter, so nothing is dropped.
 */
package com.example.hutaoappv1.reader12

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.ReaderRoute
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.ReaderVersion
import com.example.hutaoappv1.data.model.ReaderVersionStore
import com.example.hutaoappv1.reader3.loginReader
import com.example.hutaoappv1.reader3.open
import com.example.hutaoappv1.reader3.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.example.hutaoappv1.account.waitForToast
import standin.server.reader

/** Reader v2 chosen: the chapter comments from its menu bar (list, post), and a paragraph comment from a selection. */
@RunWith(RobolectricTestRunner::class)
class ReaderV2CommentTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun chooseV2() = rule.runOnUiThread { ReaderVersionStore.setVersion(ReaderVersion.V2) }

    @After
    fun back() = ReaderVersionStore.setVersion(ReaderVersion.V3)

    @Test
    fun aCommentIsPostedFromTheCommentSheet() {
        val user = rule.loginReader(level = 2)
        rule.open(ReaderRoute(1001, 100101, "青云志"))
        rule.waitForText("清晨的山村笼罩在薄雾之中。", substring = true)
        rule.onNodeWithText("第一章 山村少年").performClick()
        // 评论 sits in the menu bar and is clicked only once it is enabled.
        rule.clickWhenEnabled("评论")
        rule.waitForText("暂无评论，快来抢沙发")
        // onNode needs a single text input, so the sheet must show exactly one field here.
        rule.onNode(hasSetTextAction(), useUnmergedTree = true).performTextInput("v2 的第一条评论")
        rule.onNode(hasContentDescription("发送"), useUnmergedTree = true).performClick()
        // the sheet's answer (a toast, then the reloaded list) comes within the test, not after it
        rule.waitForToast("发表成功")
        // Excluding nodes with a set-text action skips the input field, which may still hold the
        // typed text. What is left is the comment's row in the reloaded list.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("v2 的第一条评论") and !hasSetTextAction(), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // Matches on uid and article id, so the comment counts only if it came from this reader on
        // chapter 100101.
        rule.waitUntil(30_000) { TestServer.server.reader.comments.any { it.uid == user.uid && it.articleId == 100101 } }
    }

    @Test
    fun aParagraphCommentIsPostedOnTheLongPressedParagraph() {
        rule.loginReader(level = 2)
        // Page mode is saved before opening, so 星海's chapter opens paged.
        rule.choosePageMode()
        rule.open(ReaderRoute(1003, 100301, "星海"))
        rule.waitForText("苏远睁开眼睛", substring = true)
        rule.onAllNodes(hasText("苏远睁开眼睛", substring = true), useUnmergedTree = true).onLast().performTouchInput { longClick() }
        rule.waitForText("段评")
        // The last 段评 node is clicked, since the label can appear on more than one node.
        rule.onAllNodes(hasText("段评"), useUnmergedTree = true).onLast().performClick()
        rule.waitForText("这一段还没有段评")
        rule.onAllNodes(hasSetTextAction(), useUnmergedTree = true).onLast().performTextInput("这是哪颗星")
        rule.onAllNodes(hasText("发送"), useUnmergedTree = true).onLast().performClick()
        rule.waitForToast("发表成功")
        rule.waitUntil(30_000) { TestServer.server.reader.comments.any { it.content == "这是哪颗星" } }
        val comment = TestServer.server.reader.comments.single { it.content == "这是哪颗星" }
        assertEquals(100301, comment.articleId)
        // dpIdx is the paragraph index stored for the comment. It is 1 for the long-pressed
        // paragraph here.
        assertEquals(1, comment.dpIdx)
    }
}

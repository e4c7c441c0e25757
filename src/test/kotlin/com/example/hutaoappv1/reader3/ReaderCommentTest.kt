/*
 * Robolectric tests of reader v3, the version the v1 and v2 tests restore, against TestServer. The
 * tests post, like and delete a chapter comment, post a paragraph comment from a long-press, and
 * rate a chapter on its end page. Each UI step is checked against the server's comment and rating
 * stores. openChapter logs in a level-2 reader and waits for a chapter's first line, and click
 * waits for a label before tapping its last matching node.
 */
package com.example.hutaoappv1.reader3

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.ReaderRoute
import com.example.hutaoappv1.TestServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.reader

/** Reader v3: chapter comments, paragraph comments and the chapter rating, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReaderCommentTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun click(text: String, substring: Boolean = false) {
        rule.waitForText(text, substring)
        // The last node in the unmerged tree is taken, because a label can appear on more than one
        // node.
        rule.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).onLast().performClick()
    }

    private fun openChapter(articleId: Int, firstLine: String) {
        rule.loginReader(level = 2)
        rule.open(ReaderRoute(1001, articleId, "青云志"))
        rule.waitForText(firstLine, substring = true)
    }

    @Test
    fun aCommentIsPostedLikedAndDeleted() {
        openChapter(100101, "清晨的山村")
        // Tapping the chapter text opens the menu that holds 评论.
        click("清晨的山村", substring = true)
        click("评论")
        rule.waitForText("暂无评论，快来抢沙发")
        rule.onAllNodes(hasSetTextAction(), useUnmergedTree = true).onLast().performTextInput("写得真好")
        // The send button is found by content description and must be the only such node.
        rule.onNode(androidx.compose.ui.test.hasContentDescription("发送"), useUnmergedTree = true).performClick()
        rule.waitForText("写得真好")
        click("赞 0")
        rule.waitForText("已赞 1")
        // Exactly one like is stored on the server for the new comment.
        assertEquals(1, server.reader.comments.single { it.content == "写得真好" }.likes.size)
        click("删除")
        rule.waitForText("暂无评论，快来抢沙发")
        // Deleting keeps the comment in the server's list with deleted set to true, while the
        // sheet goes back to its empty text.
        assertEquals(true, server.reader.comments.single { it.content == "写得真好" }.deleted)
    }

    @Test
    fun aParagraphCommentIsPostedOnTheLongPressedParagraph() {
        openChapter(100102, "青云山下人来人往。")
        // Long-pressing the paragraph with 白衣道人 selects it for a paragraph comment.
        rule.onAllNodes(hasText("白衣道人", substring = true), useUnmergedTree = true).onLast()
            .performTouchInput { longClick() }
        click("段评")
        rule.waitForText("这一段还没有段评")
        rule.onAllNodes(hasSetTextAction(), useUnmergedTree = true).onLast().performTextInput("这位道人是谁")
        click("发送")
        rule.waitUntil(30_000) { server.reader.comments.any { it.content == "这位道人是谁" } }
        // The stored paragraph index for that paragraph is 1.
        assertEquals(1, server.reader.comments.single { it.content == "这位道人是谁" }.dpIdx)
        // The paragraph's badge then shows a count of one.
        rule.waitForText("段评 1")
    }

    @Test
    fun theChapterIsRatedOnItsEndPage() {
        openChapter(100103, "林凡跪在大殿之中")
        rule.waitForText("点击星星为本章评分")
        // Index 3 is the fourth ☆, so the expected rating is 4. The rating map for chapter 100103
        // must then hold that single value.
        rule.onAllNodes(hasText("☆"), useUnmergedTree = true)[3].performClick()
        rule.waitForText("我的评分 4 星")
        assertEquals(4.0, server.reader.ratings[100103]!!.values.single(), 0.0)
    }
}

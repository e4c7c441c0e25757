/*
 * Robolectric tests of reader v1's comments against TestServer. One test seeds a chapter comment
 * straight into the server and likes it from the last page. The other long-presses a paragraph in
 * a temporary chapter of many pages and posts a paragraph comment, then checks which chapter the
 * server stored it under. @Before switches ReaderVersionStore to LEGACY, and @After restores V3
 * and drops the temporary chapter, because both the version store and the server catalogue outlive
 * a single test.
 */
package com.example.hutaoappv1.reader12

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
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
import standin.server.ReaderComment
import standin.server.reader

/** Reader v1 chosen, page mode: the chapter comments under its last page, and a paragraph comment from a selection. */
@RunWith(RobolectricTestRunner::class)
class ReaderV1CommentTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun chooseV1() = rule.runOnUiThread { ReaderVersionStore.setVersion(ReaderVersion.LEGACY) }

    @After
    fun back() {
        ReaderVersionStore.setVersion(ReaderVersion.V3)
        dropPagedChapter()
    }

    /**
     * Waits for the text, then acts on the last matching node in the unmerged tree, because a
     * label can appear on more than one node. The scroll is attempted and its failure ignored,
     * since nodes outside a scrollable container cannot be scrolled to.
     */
    private fun click(text: String, substring: Boolean = false) {
        rule.waitForText(text, substring)
        val node = rule.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).onLast()
        // a comment row may sit below the page's fold
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    @Test
    fun theLastPageListsTheChapterCommentsAndOneIsLiked() {
        // The nanoTime suffix makes the email new on every run, so creating the user never
        // collides with one made earlier in the same server.
        val other = server.users.create("v1c${System.nanoTime()}@example.com", "secret1", "拜师读者")
        // The comment is placed in the server's list before the reader opens, so chapter 100103's
        // last page already has it when it loads.
        val comment = ReaderComment(server.reader.newId(), 100103, null, other.uid, null, "三叩首这段写得好", "2026-12-01 10:00:00")
        server.reader.comments.add(comment)
        val user = rule.loginReader(level = 2)
        rule.choosePageMode()
        rule.open(ReaderRoute(1001, 100103, "青云志"))
        rule.waitForText("三叩首这段写得好")
        // The label shows the like count. After the click it should read 已赞 1.
        click("赞 0")
        rule.waitForText("已赞 1")
        // Exactly the logged-in reader's uid must be in likes: one like, sent as that user.
        assertEquals(setOf(user.uid), comment.likes)
    }

    @Test
    fun aParagraphCommentIsPostedOnTheLongPressedParagraph() {
        // selection is offered on a chapter's pages before its last one: a chapter of several pages
        rule.openPagedChapter("第九章 星图", (1..40).map { "第${it}段，星图上的光点缓缓移动。" })
        rule.waitForText("第1段，", substring = true)
        // A long press on the first paragraph starts the selection that offers 段评.
        rule.onAllNodes(hasText("第1段，", substring = true), useUnmergedTree = true).onLast().performTouchInput { longClick() }
        click("段评")
        rule.waitForText("这一段还没有段评")
        // The last node that accepts text is taken as the comment sheet's input.
        rule.onAllNodes(hasSetTextAction(), useUnmergedTree = true).onLast().performTextInput("光点是什么")
        click("发送")
        // the sheet's answer comes within the test, not after it
        rule.waitForToast("发表成功")
        rule.waitUntil(30_000) { server.reader.comments.any { it.content == "光点是什么" } }
        // single also fails if the comment was stored twice. The article id must be the temporary
        // chapter, not a chapter of the seeded catalogue.
        assertEquals(PAGED_CHAPTER_ID, server.reader.comments.single { it.content == "光点是什么" }.articleId)
    }
}

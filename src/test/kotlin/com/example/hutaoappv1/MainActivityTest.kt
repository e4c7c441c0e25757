/*
 * Robolectric test that launches MainActivity through a Compose rule, checks that the five bottom
 * tabs are shown, records the screen, then taps the bookshelf tab and checks that it becomes
 * selected. printScreen prints the screen's texts together with the test server's base URL and
 * saves the window as a PNG.
 */
package com.example.hutaoappv1

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: MainActivity against the stand-in server. It also prints the text on the screen and
 * writes target/screenshots/main.png (README's start command runs this test).
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Referenced so that its base URL can be printed with the screen texts.
     */
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheTabsAndSwitchesBetweenThem() {
        // onFirst is used because a tab label may appear more than once on the start screen.
        for (tab in listOf("首页", "书架", "书圈", "消息", "我的")) {
            rule.onAllNodes(hasText(tab)).onFirst().assertIsDisplayed()
        }
        printScreen()
        // useUnmergedTree lets the selectable tab node be found by the text of its child label.
        // The tab must start unselected and be selected right after the click.
        val bookshelfTab = rule.onNode(isSelectable() and hasAnyDescendant(hasText("书架")), useUnmergedTree = true)
        bookshelfTab.assertIsNotSelected()
        bookshelfTab.performClick()
        bookshelfTab.assertIsSelected()
    }

    private fun printScreen() {
        // Collects the text nodes of the unmerged tree; each node's Text property is a list,
        // flattened here into plain strings.
        val texts = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .map { it.text }
        println("screen (server ${server.baseUrl}): " + texts.joinToString(" | "))
        val file = File("target/screenshots/main.png")
        // The relative path resolves against the test's working directory, and its folder is
        // created first.
        file.parentFile!!.mkdirs()
        // Draws the activity's decor view into a bitmap and writes it as a PNG; the quality of 100
        // has no effect on this lossless format.
        file.outputStream().use { rule.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote $file")
    }
}

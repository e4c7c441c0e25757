/*
 * Shared steps for the reader v1 and v2 tests, written as MainRule extensions over the reader3
 * helpers and the in-process TestServer. They save a page-mode reader config, add one temporary
 * chapter to book 1003's catalogue, and script a whole reading session whose progress and reading
 * time are then checked on the server. The added chapter lives in the shared server, so every test
 * class that may add it calls dropPagedChapter in @After. Callers save page mode before opening a
 * route, so the reader opens with that config.
 */
package com.example.hutaoappv1.reader12

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.hutaoappv1.data.model.PageAnimType
import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.data.model.ReaderConfigStore
import com.example.hutaoappv1.data.model.ReadingMode
import com.example.hutaoappv1.ReaderRoute
import com.example.hutaoappv1.TestServer
import standin.server.Chapter
import com.example.hutaoappv1.reader3.MainRule
import com.example.hutaoappv1.reader3.back
import com.example.hutaoappv1.reader3.loginReader
import com.example.hutaoappv1.reader3.open
import com.example.hutaoappv1.reader3.openFromHistory
import com.example.hutaoappv1.reader3.reopenFromHistory
import com.example.hutaoappv1.reader3.waitForProgressRecord
import com.example.hutaoappv1.reader3.waitForText
import org.junit.Assert.assertTrue
import standin.server.bookshelf
import standin.server.reader

/** Waits until the control labelled [text] is enabled (chapter buttons wait for get_next_article). */
fun MainRule.waitForEnabled(text: String) =
    waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the control labelled [text] once it is enabled. */
fun MainRule.clickWhenEnabled(text: String) {
    // Waiting comes first because a click on a control that is still disabled does nothing, and
    // the wait that follows the click would then time out.
    waitForEnabled(text)
    // onNodeWithText needs exactly one matching node, so a label shown twice fails here rather
    // than clicking the wrong node.
    onNodeWithText(text).performClick()
}

/** Saves page mode with the simulation (page-curl) turn, as the reader settings would. */
fun MainRule.choosePageMode() = runOnUiThread {
    // Loading the saved config into a fresh ReaderConfig before saving keeps every other stored
    // setting, so only the mode and the turn animation change.
    val config = ReaderConfig().also { ReaderConfigStore.load(it) }
    config.readingMode = ReadingMode.PAGE
    config.pageAnimType = PageAnimType.SIMULATION
    ReaderConfigStore.save(config)
}

/** The chapter [openPagedChapter] adds to 星海 (book 1003) for one test. */
const val PAGED_CHAPTER_ID = 100309

/**
 * A level-2 reader opens, in page mode, a chapter of 星海 of [paragraphs], one page and more: the
 * stand-in's catalogue holds it until [dropPagedChapter].
 */
fun MainRule.openPagedChapter(title: String, paragraphs: List<String>) {
    // The `!!` fails at once if book 1003 is missing. The chapter goes at the end of the list, and
    // its text is the paragraphs joined by newlines, so 40 paragraphs give one text with 39 line
    // breaks.
    TestServer.server.catalogue.book(1003)!!.chapters.add(Chapter(PAGED_CHAPTER_ID, title, paragraphs.joinToString("\n")))
    // Level 2 is needed to read at all; the tests show that a level-1 reader is refused.
    loginReader(level = 2)
    choosePageMode()
    open(ReaderRoute(1003, PAGED_CHAPTER_ID, "星海"))
}

/** Takes the chapter of [openPagedChapter] out of the catalogue again, so other tests see the seed. */
fun dropPagedChapter() {
    // The safe calls and removeAll make this a no-op when the book or the chapter is absent, so
    // @After can call it after tests that never added the chapter. Any duplicates with the same id
    // go as well.
    TestServer.server.catalogue.book(1003)?.chapters?.removeAll { it.id == PAGED_CHAPTER_ID }
}

/** A level-2 reader opens 青云志's first chapter and taps its title for the menu. */
fun MainRule.openFirstChapterMenu() {
    loginReader(level = 2)
    open(ReaderRoute(1001, 100101, "青云志"))
    // Waiting for the first paragraph makes sure the chapter has loaded before the title tap that
    // opens the menu.
    waitForText("清晨的山村笼罩在薄雾之中。", substring = true)
    onNodeWithText("第一章 山村少年").performClick()
}

/**
 * From 阅读历史, a level-2 reader goes from 青云志's first chapter 下一章 and 上一章; the progress poll
 * reports each chapter shown. Leaving reports the time read at once, and the time away adds none
 * when the book opens again.
 */
fun MainRule.readNextChapterAndBackThenLeave() {
    val server = TestServer.server
    val user = loginReader(level = 2)
    // Records a read of chapter 100101 for this user, so 阅读历史 lists 青云志 and openFromHistory can
    // find it.
    server.bookshelf.recordRead(user, 1001, 100101, 0)
    openFromHistory("青云志")
    waitForText("清晨的山村笼罩在薄雾之中。", substring = true)
    // Tapping the chapter title opens the menu, which holds the 下一章 and 上一章 buttons.
    onNodeWithText("第一章 山村少年").performClick()
    clickWhenEnabled("下一章")
    waitForText("第二章 青云山下")
    waitForText("青云山下人来人往。", substring = true)
    // Blocks until the server holds progress for chapter 100102, which shows that the move was
    // reported and not only drawn.
    waitForProgressRecord(user, 1001, 100102)
    clickWhenEnabled("上一章")
    waitForText("第一章 山村少年")
    waitForProgressRecord(user, 1001, 100101)
    // This back only closes the menu. The second back further down leaves the reader.
    back() // the menu closes
    // A user with no recorded seconds yet counts as 0, so the first report still shows up as
    // growth.
    val before = server.reader.readingSeconds[user.uid] ?: 0
    Thread.sleep(1_100) // the session tracker counts wall-clock seconds
    back()
    // Leaving the reader sends the session time. The wait passes once the server total grows past
    // the value before leaving.
    waitUntil(20_000) { (server.reader.readingSeconds[user.uid] ?: 0) > before }
    val read = server.reader.readingSeconds.getValue(user.uid)
    // Eight seconds away. If this gap were counted as reading time, the next session would add at
    // least 8 seconds.
    Thread.sleep(8_000) // away from the reader
    reopenFromHistory("青云志")
    waitForText("清晨的山村笼罩在薄雾之中。", substring = true)
    Thread.sleep(1_100)
    back()
    waitUntil(20_000) { server.reader.readingSeconds.getValue(user.uid) > read }
    // Worked bound: if read is 2, the second session of about 1.1 s should give at most 9.
    // Counting the 8 s away would give 10 or more, so the check fails exactly when time away is
    // counted.
    assertTrue(server.reader.readingSeconds.getValue(user.uid) <= read + 7)
}

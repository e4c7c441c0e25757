/*
 * Drives the v3 reader through MainActivity's Compose rule against the shared TestServer. Each
 * test logs in a fresh reader, opens a ReaderRoute, taps the chapter text to raise the menu, and
 * then checks what the server, ArticleCache or LastReadStore ends up holding. The server and its
 * catalogue outlive each test, so anything a test adds (chapter 100209, source chapters,
 * nextArticleGate) is undone in dropPublishedChapter. The rule with order 0 is the outer one, so
 * LogOutAfterTest's after-step runs once the activity rule has finished. The click helpers wait
 * for a node before tapping the last match, because the same text can sit in several nodes.
 */
package com.example.hutaoappv1.reader3

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.ReaderRoute
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.bookshelf.LogOutAfterTest
import com.example.hutaoappv1.data.model.PageAnimType
import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.data.model.ReaderConfigStore
import com.example.hutaoappv1.data.model.ReadingMode
import com.example.hutaoappv1.ui.reader_v3.ArticleCache
import com.example.hutaoappv1.ui.reader_v3.LastReadStore
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.Chapter
import standin.server.bookshelf
import standin.server.reader

/**
 * Reader v3: the menu, next/previous chapter, the catalogue (search, refresh, jump), the offline cache,
 * auto-read, and the reading-time and progress reports.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderMenuTest {
    /**
     * One server object serves every test class in the process, which is why additions to it must
     * be removed afterwards.
     */
    private val server = TestServer.server

    @get:Rule(order = 0)
    val logOut = LogOutAfterTest()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** The chapter a test publishes leaves the shared catalogue again, so other tests see the seed. */
    @After
    fun dropPublishedChapter() {
        // Removes chapter 100209 from book 1002 wherever a test added it; if the book is absent,
        // ?. leaves nothing to do.
        server.catalogue.book(1002)?.chapters?.removeAll { it.id == 100209 }
        // Book 1002's source chapters are cleared as well, so a catalogue refresh in a later test
        // finds no extra chapter.
        server.reader.sourceChapters.remove(1002)
        // Releases any gate a test left closed, so a server request held on it can finish, and
        // then clears the field; with no gate set, ?. skips the call.
        server.reader.nextArticleGate?.countDown()
        server.reader.nextArticleGate = null
    }

    /**
     * Waits for the first line of chapter 100201 before returning, so the caller's next tap finds
     * the text already laid out.
     */
    private fun openFirstChapter() {
        rule.loginReader(level = 2)
        rule.open(ReaderRoute(1002, 100201, "都市夜行人"))
        rule.waitForText("雨下了一整夜。", substring = true)
    }

    /**
     * Waits up to waitForText's 30 seconds, then taps the last matching node of the unmerged tree,
     * since a text can appear in more than one node.
     */
    private fun click(text: String, substring: Boolean = false) {
        rule.waitForText(text, substring)
        rule.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).onLast().performClick()
    }

    /** A chapter button answers only once the neighbouring chapters are known. */
    private fun clickEnabled(text: String) {
        // Requires a click action and the enabled state, so a chapter button still disabled while
        // its neighbours load is never tapped.
        val button = hasText(text) and hasClickAction() and isEnabled()
        // Polls fetchSemanticsNodes rather than asserting, so an empty result just retries until
        // the 30-second limit.
        rule.waitUntil(30_000) { rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(button).onLast().performClick()
    }

    @Test
    fun theMenuTurnsToTheNextChapterAndBack() {
        openFirstChapter()
        // Tapping the chapter text opens the menu, where the chapter buttons live.
        click("雨下了一整夜。", substring = true)
        clickEnabled("下一章")
        rule.waitForText("办公室的门被敲响。", substring = true)
        // Opens the menu again on the second chapter before going back with 上一章.
        click("办公室的门被敲响。", substring = true)
        clickEnabled("上一章")
        rule.waitForText("雨下了一整夜。", substring = true)
    }

    /** In page mode a tap on the middle of the page opens the menu: the cover turn's pager (the no-animation turn's too) and the simulation turn's page curl. */
    @Test
    fun aCentreTapOpensTheMenuInPageMode() {
        rule.loginReader(level = 2)
        // Runs the same centre-tap check for two page animations, each paired with its own book,
        // under one login.
        for ((anim, book) in listOf(PageAnimType.COVER to ReaderRoute(1002, 100201, "都市夜行人"), PageAnimType.SIMULATION to ReaderRoute(1001, 100101, "青云志"))) {
            rule.runOnUiThread {
                // Loads the stored config into a fresh ReaderConfig first, so only reading mode
                // and animation change when it is saved back.
                ReaderConfigStore.save(ReaderConfig().also { ReaderConfigStore.load(it); it.readingMode = ReadingMode.PAGE; it.pageAnimType = anim })
            }
            rule.open(book)
            // A "%" appears once the page's progress line is drawn, which the test takes as the
            // page being laid out.
            rule.waitForText("%", substring = true)
            // Taps the centre of the root, which falls on the middle of the page.
            rule.onRoot().performTouchInput { click(center) }
            rule.waitForText("目录")
        }
    }

    /** Right after a chapter change, 上一章 waits for the new chapter's neighbours (the stand-in holds them back), then goes to the chapter before it. */
    @Test
    fun rightAfterAChapterChangePreviousWaitsForTheNewNeighbours() {
        // Adds a third chapter after 100202, so 下一章 leads to a chapter whose previous neighbour is
        // 100202.
        server.catalogue.book(1002)!!.chapters.add(Chapter(100209, "第三章 旧案", "档案袋里只有一张泛黄的照片。"))
        rule.loginReader(level = 2)
        rule.open(ReaderRoute(1002, 100202, "都市夜行人"))
        click("办公室的门被敲响。", substring = true)
        val next = hasText("下一章") and hasClickAction() and isEnabled()
        rule.waitUntil(30_000) { rule.onAllNodes(next).fetchSemanticsNodes().isNotEmpty() }
        // The gate is set only after the first chapter's neighbours are known, so it holds back
        // only the requests made for the new chapter.
        val gate = CountDownLatch(1).also { server.reader.nextArticleGate = it }
        rule.onAllNodes(next).onLast().performClick()
        rule.waitForText("档案袋里只有一张泛黄的照片。", substring = true)
        rule.waitForIdle()
        // While the gate is closed, no enabled 上一章 may exist after idling; the button must not act
        // on the old chapter's neighbours.
        assertTrue(rule.onAllNodes(hasText("上一章") and hasClickAction() and isEnabled()).fetchSemanticsNodes().isEmpty())
        // Opening the gate lets the neighbours arrive, after which 上一章 becomes enabled and leads
        // back to 100202.
        gate.countDown()
        clickEnabled("上一章")
        rule.waitForText("办公室的门被敲响。", substring = true)
    }

    @Test
    fun theCatalogueSearchesRefreshesAndJumps() {
        // The chapter is published only at the source and not in the catalogue, so it is listed
        // only after the refresh further down.
        server.reader.publishAtSource(1002, Chapter(100209, "第三章 旧案", "档案袋里只有一张泛黄的照片。"))
        openFirstChapter()
        click("雨下了一整夜。", substring = true)
        click("目录")
        rule.waitForText("第二章 委托")
        // Typing into the only text field filters the catalogue down to the matching chapter.
        rule.onNode(hasSetTextAction(), useUnmergedTree = true).performTextInput("委托")
        click("第二章 委托")
        rule.waitForText("办公室的门被敲响。", substring = true)

        click("办公室的门被敲响。", substring = true)
        click("目录")
        // The refresh icon carries no text, so it is found by content description; it asks for
        // confirmation before refreshing.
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
        // 更多 opens the overflow menu that holds the cache action.
        rule.onNode(androidx.compose.ui.test.hasContentDescription("更多"), useUnmergedTree = true).performClick()
        click("缓存本章")
        // Caching finishes asynchronously, so the test waits until ArticleCache marks the chapter
        // permanent before reopening the menu, whose label then reads 已缓存本章.
        rule.waitUntil(30_000) { ArticleCache.isPermanent(1002, 100201) }
        rule.onNode(androidx.compose.ui.test.hasContentDescription("更多"), useUnmergedTree = true).performClick()
        rule.waitForText("已缓存本章")
        assertTrue(ArticleCache.isCached(1002, 100201))
    }

    /**
     * The progress poll reports the chapter five seconds in; the time read goes to the server when the
     * chapter changes, and the new chapter is kept for continue-reading.
     */
    @Test
    fun readingTimeAndProgressReachTheServerAndTheChapterIsKeptToContinue() {
        val user = rule.loginReader(level = 2)
        rule.open(ReaderRoute(1002, 100201, "都市夜行人"))
        rule.waitForText("雨下了一整夜。", substring = true)
        // Robolectric's main looper runs the five-second progress poll only when its clock is
        // moved, so each check moves it one second and then looks for the chapter in the user's
        // history on the server.
        rule.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            server.bookshelf.of(user) { s -> s.history.any { it.bookId == 1002 && it.articleId == 100201 } }
        }
        // The session tracker counts wall-clock seconds
        Thread.sleep(1_100)
        click("雨下了一整夜。", substring = true)
        clickEnabled("下一章")
        rule.waitForText("办公室的门被敲响。", substring = true)
        // The time read is posted on the chapter change, and at least one second must have been
        // counted.
        rule.waitUntil(30_000) { (server.reader.readingSeconds[user.uid] ?: 0) >= 1 }
        // The global last-read record must name the chapter reached with 下一章, not the one first
        // opened.
        assertEquals(100202, LastReadStore.getGlobalLastRead()?.articleId)
    }

    /**
     * Leaving the reader (MainApp's back) after 下一章 reports the time read with that chapter's progress,
     * and 阅读历史 opens that chapter; the time away is not counted when the book opens again.
     */
    @Test
    fun leavingReportsTheTimeReadAndStopsCounting() {
        val user = rule.loginReader(level = 2)
        // Seeds a history record for chapter 100201 at progress 0, so 阅读历史 lists the book and
        // opens that chapter.
        server.bookshelf.recordRead(user, 1002, 100201, 0)
        rule.openFromHistory("都市夜行人")
        click("雨下了一整夜。", substring = true)
        clickEnabled("下一章")
        rule.waitForText("办公室的门被敲响。", substring = true)
        rule.back() // the menu closes
        // The progress poll reports the chapter shown
        rule.waitForProgressRecord(user, 1002, 100202)
        // The session tracker counts wall-clock seconds
        Thread.sleep(1_100)
        rule.back()
        // The second back leaves the reader; the last progress report for 100202 must carry a
        // third value above zero.
        rule.waitUntil(20_000) { server.reader.readProgress.any { it.first == user.uid && it.second == 100202 } }
        assertTrue(server.reader.readProgress.last { it.first == user.uid && it.second == 100202 }.third > 0)
        // Time read so far, kept to compare with the total after the book is opened again.
        val read = server.reader.readingSeconds.getValue(user.uid)
        Thread.sleep(8_000) // away from the reader
        // 阅读历史 opens the chapter read last
        rule.reopenFromHistory("都市夜行人")
        rule.waitForText("办公室的门被敲响。", substring = true)
        Thread.sleep(1_100)
        rule.back()
        // One more second of reading must raise the total, but by at most 7 seconds; that is less
        // than the 8 seconds spent away, so the time away was not counted.
        rule.waitUntil(20_000) { server.reader.readingSeconds.getValue(user.uid) > read }
        assertTrue(server.reader.readingSeconds.getValue(user.uid) <= read + 7)
    }

    /** Auto-read, started from the menu, scrolls the chapter on each frame and stops at its end. */
    @Test
    fun autoReadScrollsToTheChapterEndAndStops() {
        // Sixty short paragraphs make the chapter long enough to need scrolling.
        server.catalogue.book(1002)!!.chapters.add(Chapter(100209, "第三章 旧案", (1..60).joinToString("\n") { "第${it}段，街口的灯一盏盏熄灭。" }))
        // Sets the stored auto-read speed to 30 before the reader starts; commit writes
        // synchronously, so the value is in place when the reader reads it.
        rule.activity.getSharedPreferences("next_reader_v3.auto_read", Context.MODE_PRIVATE).edit()
            .putFloat("next_reader_v3.auto_read.speed", 30f).commit()
        rule.loginReader(level = 2)
        rule.open(ReaderRoute(1002, 100209, "都市夜行人"))
        click("第1段，", substring = true)
        click("自动阅读")
        rule.waitForText("第60段，", substring = true)
        // The auto-read settings text disappearing is taken as auto-read having stopped at the
        // chapter's end.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("自动阅读设置"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        // The first paragraph has left the semantics tree, so the chapter really scrolled.
        assertTrue(rule.onAllNodes(hasText("第1段，", substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
    }
}

/*
 * Drives listening from the v3 reader's menu with Robolectric on a 411x891 dp screen, against
 * TestServer's speech endpoint. Each test opens the panel through listenFromTheMenu (or the
 * paged-chapter helpers), taps to start, and reads the results from the server's spokenTexts and
 * startRequests and from ReaderTtsController's state. ReaderTtsController lives as long as the
 * process, so tearDown stops it and one test resets the voice and speed it changed. Robolectric's
 * main looper stays paused, so every wait calls settle to move its clock and let socket and player
 * work run.
 */
package com.example.hutaoappv1.tts

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.ReaderRoute
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.reader12.choosePageMode
import com.example.hutaoappv1.reader12.dropPagedChapter
import com.example.hutaoappv1.reader12.openPagedChapter
import com.example.hutaoappv1.reader12.waitForEnabled
import com.example.hutaoappv1.reader3.loginReader
import com.example.hutaoappv1.reader3.open
import com.example.hutaoappv1.reader3.readingProgressShown
import com.example.hutaoappv1.reader3.waitForText
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.server.tts

/** Listen from the reader v3 menu: realtime speech from the stand-in's socket, recorded audio, the sleep timer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ListenTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** The controller lives as long as the process: what a test started (socket, player, jobs) stops with it. */
    @After
    fun tearDown() {
        rule.runOnUiThread { ReaderTtsController.stop() }
        dropPagedChapter()
    }

    /** Lets the main looper, and with it the clock ExoPlayer's thread waits on, move on. */
    private fun settle() {
        // Moves the clock 50 ms per call and idles Compose; a wait of SOCKET_WAIT_MS repeats this
        // many times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule.waitForIdle()
    }

    /** Opens chapter [articleId] of 青云志 and "听书" from the reader's menu. */
    private fun listenFromTheMenu(articleId: Int, firstLine: String) {
        rule.loginReader(level = 2)
        rule.open(ReaderRoute(1001, articleId, "青云志"))
        rule.waitForText(firstLine, substring = true)
        // Tapping the chapter text opens the menu.
        rule.onAllNodes(hasText(firstLine, substring = true), useUnmergedTree = true).onLast().performClick()
        // The chapter handed to the panel names its next chapter once the neighbours are known
        val chapterButton = (hasText("上一章") or hasText("下一章")) and hasClickAction() and isEnabled()
        rule.waitUntil(timeoutMillis = 30_000) { rule.onAllNodes(chapterButton).fetchSemanticsNodes().isNotEmpty() }
        // 听书 opens the panel; 晓云 appearing in it is the sign the panel is shown.
        rule.onAllNodes(hasText("听书"), useUnmergedTree = true).onLast().performClick()
        rule.waitForText("晓云")
        // the voices shown may be the last test's: 开始听书 answers once this panel's tts_info is in
        rule.waitForEnabled("开始听书")
    }

    /**
     * Realtime listening: the chapter goes to the speech socket, its audio starts the playback service,
     * which holds the player's media session and stops listening on its stop action.
     */
    @Test
    fun thePlaybackServiceHoldsTheSessionAndStops() {
        // spokenTexts keeps earlier tests' texts, so this index marks the first text this test
        // sends.
        val before = server.tts.spokenTexts.size
        listenFromTheMenu(100103, "林凡跪在大殿之中，三叩首。")
        rule.onNodeWithText("开始听书").performClick()
        val app = shadowOf(rule.activity.application)
        // peekNextStartedService looks at the started service without taking it;
        // nextStartedService then takes it.
        rule.waitUntil(timeoutMillis = SOCKET_WAIT_MS) { settle(); app.peekNextStartedService() != null }
        val started = app.nextStartedService
        assertTrue(server.tts.spokenTexts[before].contains("林凡跪在大殿之中，三叩首。"))
        assertEquals(ReaderTtsPlaybackService::class.java.name, started.component?.className)
        // Builds the service with the STOP action intent, so startCommand runs the stop path;
        // create() also lets the test read the service's sessions.
        val service = Robolectric.buildService(ReaderTtsPlaybackService::class.java, Intent("com.example.hutaoappv1.tts.STOP")).create()
        // The session the service holds must be the one currentSession names.
        assertTrue(service.get().sessions.contains(ReaderTtsPlaybackService.currentSession))
        service.startCommand(0, 1)
        rule.waitForText("已停止")
        assertEquals(TtsStatus.Closed, ReaderTtsController.status)
        service.destroy()
    }

    @Test
    fun playTheRecordedAudioOfTheChapter() {
        listenFromTheMenu(100101, "清晨的山村笼罩在薄雾之中。")
        rule.waitForText("其他")
        rule.onNodeWithText("其他").performClick()
        rule.waitForText("第1集 山村少年")
        rule.onNodeWithText("第1集 山村少年").performClick()
        // 其他 lists the recorded episodes; picking one switches the controller to recorded
        // playback, which isZhAudioPlaybackVisible reports.
        rule.waitUntil(timeoutMillis = 30_000) { settle(); ReaderTtsController.isZhAudioPlaybackVisible }
        assertEquals("第1集 山村少年", ReaderTtsController.activeZhAudioTitle)
        // A following episode exists, so canPlayNextZhAudio is true.
        assertTrue(ReaderTtsController.canPlayNextZhAudio)
    }

    @Test
    fun theSleepTimerStopsListening() {
        listenFromTheMenu(100102, "青云山下人来人往。")
        rule.onNodeWithText("15分钟").performClick()
        rule.waitForText("15分钟后关闭")
        // Moving the main looper's clock 15 minutes fires the timer with no real wait; the timer
        // label then returns to 未开启 and the status to 已停止.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        rule.waitForText("未开启")
        rule.waitForText("已停止")
    }

    /**
     * The highlight follows the sentence being played, paragraph by paragraph; at each chapter's end the
     * next chapter is announced, opened in the reader and read on: three chapters in a row.
     */
    @Test
    fun theHighlightFollowsThePlaybackAndTheNextChapterFollows() {
        val before = server.tts.spokenTexts.size
        listenFromTheMenu(100101, "清晨的山村笼罩在薄雾之中。")
        rule.onNodeWithText("开始听书").performClick()
        // Records each distinct paragraph range the highlight passes through, in order.
        val highlighted = mutableListOf<IntRange>()
        rule.waitUntil(timeoutMillis = SOCKET_WAIT_MS) {
            settle()
            ReaderTtsController.highlightedParagraphDPRange?.let { if (highlighted.lastOrNull() != it) highlighted.add(it) }
            // Stops once the highlight covers paragraph 2 alone, for example a list ending 1..1,
            // 2..2.
            highlighted.lastOrNull() == 2..2
        }
        // it came to the last paragraph from an earlier one (the clock here can pass a sentence between two looks)
        assertTrue(highlighted.toString(), highlighted.size >= 2)
        // Texts sent after the start must include the second chapter's opening and, in one of
        // them, the announcement of its title.
        rule.waitUntil(timeoutMillis = SOCKET_WAIT_MS) { settle(); server.tts.spokenTexts.drop(before).any { it.contains("青云山下人来人往。") } }
        assertTrue(server.tts.spokenTexts.drop(before).any { it.contains("即将播放下一章《第二章 青云山下》") })
        rule.waitForText("青云山下人来人往。", substring = true)
        // and on from the second chapter's end into the third
        rule.waitUntil(timeoutMillis = SOCKET_WAIT_MS) { settle(); server.tts.spokenTexts.drop(before).any { it.contains("林凡跪在大殿之中，三叩首。") } }
        assertTrue(server.tts.spokenTexts.drop(before).any { it.contains("即将播放下一章《第三章 拜师》") })
        rule.waitForText("林凡跪在大殿之中，三叩首。", substring = true)
    }

    /** In page mode the page turns on to the paragraph being read. */
    @Test
    fun thePageTurnsToTheParagraphBeingRead() {
        // Thirty paragraphs make the chapter span several pages.
        rule.openPagedChapter("第九章 星图", (1..30).map { "第${it}段，星图上的光点缓缓移动，舷窗外的星云一层层铺开。" })
        rule.waitForText("第九章 星图")
        // the page's text is drawn on a canvas: its reading progress, under the page, tells the page
        fun progress() = rule.readingProgressShown()!!
        rule.waitForIdle()
        // Progress text of the first page, compared later to detect the turn.
        val firstPage = progress()
        // listen from a sentence of the first page on
        val heading = rule.onAllNodes(hasText("第九章 星图"), useUnmergedTree = true).fetchSemanticsNodes().maxBy { it.boundsInRoot.bottom }
        // Long-presses 80 dp below the heading, on the body text, to select a sentence.
        rule.onRoot().performTouchInput { longClick(Offset(centerX, heading.boundsInRoot.bottom + 80.dp.toPx())) }
        rule.waitForText("从这一句开始读")
        rule.onAllNodes(hasText("从这一句开始读"), useUnmergedTree = true).onLast().performClick()
        // Done once the progress text changes, which means the page turned.
        rule.waitUntil(timeoutMillis = 60_000) { settle(); progress() != firstPage }
    }

    /** The voice and speed picked in the panel go with the chapter's text to the speech socket. */
    @Test
    fun thePickedVoiceAndSpeedGoWithTheText() {
        val before = server.tts.startRequests.size
        listenFromTheMenu(100102, "青云山下人来人往。")
        // 云健 picks a voice; the first node with a SetProgress action is set to 20.
        rule.onNodeWithText("云健").performClick()
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        rule.onNodeWithText("开始听书").performClick()
        rule.waitUntil(timeoutMillis = SOCKET_WAIT_MS) { settle(); server.tts.startRequests.size > before }
        // startRequests[before] is the first start request this test sends.
        val start = server.tts.startRequests[before]
        assertEquals("zh_male_1", start["voice"])
        // The rate is read as Number and compared as an Int, whatever numeric type the request map
        // holds.
        assertEquals(20, (start["speech_rate"] as Number).toInt())
        // the choice outlives the panel (the controller is the process's): the other tests hear the first voice at speed 0
        rule.runOnUiThread {
            ReaderTtsController.stop()
            ReaderTtsController.selectVoice(rule.activity, ReaderTtsController.voices.first())
            ReaderTtsController.updateSpeechRate(rule.activity, 0f)
        }
    }

    /** A pause holds the sentence being read while the clock goes on; 继续听书 plays on to the chapter's end. */
    @Test
    fun pauseHoldsTheSentenceAndResumeReadsOn() {
        listenFromTheMenu(100103, "林凡跪在大殿之中，三叩首。")
        rule.onNodeWithText("开始听书").performClick()
        // Waits until some paragraph is highlighted, so the pause lands during playback.
        rule.waitUntil(timeoutMillis = SOCKET_WAIT_MS) { settle(); ReaderTtsController.highlightedParagraphDPRange != null }
        rule.onNodeWithText("暂停听书").performClick()
        val held = ReaderTtsController.highlightedParagraphDPRange
        // Ten seconds of looper time pass while paused; neither the status nor the highlight may
        // move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        settle()
        assertEquals(TtsStatus.Paused, ReaderTtsController.status)
        assertEquals(held, ReaderTtsController.highlightedParagraphDPRange)
        rule.onNodeWithText("继续听书").performClick()
        // After resuming, playback must run on until the controller reports PlaybackCompleted.
        rule.waitUntil(timeoutMillis = SOCKET_WAIT_MS) { settle(); ReaderTtsController.status == TtsStatus.PlaybackCompleted }
    }

    /** "从这一句开始读" on a selected sentence reads from its paragraph on, the paragraphs before it left out. */
    @Test
    fun listeningStartsAtTheSelectedSentence() {
        rule.loginReader(level = 2)
        // Page mode draws the text on a canvas, so the sentence is reached by position rather than
        // by node.
        rule.choosePageMode()
        rule.open(ReaderRoute(1001, 100103, "青云志"))
        rule.waitForText("第三章 拜师")
        // the page draws its text on a canvas: press where the second paragraph stands, under the chapter's heading
        val heading = rule.onAllNodes(hasText("第三章 拜师"), useUnmergedTree = true).fetchSemanticsNodes().maxBy { it.boundsInRoot.bottom }
        rule.onRoot().performTouchInput { longClick(Offset(centerX, heading.boundsInRoot.bottom + 80.dp.toPx())) }
        rule.waitForText("从这一句开始读")
        // Counted just before the tap, so only texts sent from this start are checked.
        val before = server.tts.spokenTexts.size
        rule.onAllNodes(hasText("从这一句开始读"), useUnmergedTree = true).onLast().performClick()
        rule.waitUntil(timeoutMillis = SOCKET_WAIT_MS) { settle(); server.tts.spokenTexts.size > before }
        val spoken = server.tts.spokenTexts.drop(before)
        // The first text sent starts at the second paragraph, and no text contains the first
        // paragraph's phrase.
        assertTrue(spoken.toString(), spoken.first().startsWith("师父点了点头") && spoken.none { it.contains("三叩首") })
    }

    private companion object {
        /** The speech socket takes several round trips (redirect, hellos, auth, start), each through the main looper. */
        const val SOCKET_WAIT_MS = 20_000L
    }
}

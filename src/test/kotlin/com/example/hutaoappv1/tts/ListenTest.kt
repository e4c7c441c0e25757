package com.example.hutaoappv1.tts

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.reader3.loginReader
import com.example.hutaoappv1.reader3.waitForText
import com.example.hutaoappv1.ui.reader.tts.ReaderTtsPanel
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.server.tts

/** Listen: the panel, the realtime speech socket of the stand-in, recorded audio, the sleep timer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ListenTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        rule.runOnUiThread { ReaderTtsController.stop() }
    }

    /** Lets the main looper, and with it the clock ExoPlayer's thread waits on, move on. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule.waitForIdle()
    }

    private fun openPanel(articleId: Int) {
        val chapter = server.catalogue.chapter(articleId)!!
        val article = ReaderTtsArticle(1001, articleId, chapter.title, chapter.content, "青云志")
        rule.runOnUiThread { rule.activity.setContent { ReaderTtsPanel(article, null, onDismiss = {}) } }
    }

    @Test
    fun listenToTheChapterWithAVoiceFromTheServer() {
        rule.loginReader(level = 1)
        val before = server.tts.spokenTexts.size
        openPanel(100101)
        rule.waitForText("晓云")
        rule.onNodeWithText("开始听书").performClick()
        rule.waitUntil(timeoutMillis = 10_000) { settle(); server.tts.spokenTexts.size > before }
        assertTrue(server.tts.spokenTexts.last().contains("清晨的山村笼罩在薄雾之中。"))
        // Every sentence came back with its audio and `done`: generation is complete (ExoPlayer
        // does not play the queue under Robolectric, so the highlight is not followed here).
        rule.waitUntil(timeoutMillis = 10_000) { settle(); ReaderTtsController.status == TtsStatus.Finished }
        rule.waitForText("生成完成，等待播放队列结束")
    }

    @Test
    fun playTheRecordedAudioOfTheChapter() {
        rule.loginReader(level = 1)
        openPanel(100101)
        rule.waitForText("其他")
        rule.onNodeWithText("其他").performClick()
        rule.waitForText("第1集 山村少年")
        rule.onNodeWithText("第1集 山村少年").performClick()
        rule.waitUntil(timeoutMillis = 10_000) { settle(); ReaderTtsController.isZhAudioPlaybackVisible }
        assertEquals("第1集 山村少年", ReaderTtsController.activeZhAudioTitle)
        assertTrue(ReaderTtsController.canPlayNextZhAudio)
    }

    @Test
    fun theSleepTimerStopsListening() {
        rule.loginReader(level = 1)
        openPanel(100102)
        rule.waitForText("晓云")
        rule.onNodeWithText("15分钟").performClick()
        rule.waitForText("15分钟后关闭")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        rule.waitForText("未开启")
        rule.waitForText("已停止")
    }
}

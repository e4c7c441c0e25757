/*
 * Robolectric tests of reader v3's theme settings against TestServer. One test downloads a font
 * from the server's list, checks the saved file and checks that the page is laid out in that font.
 * The other feeds a picked image to the upload flow through Robolectric's activity shadow, makes
 * it the current background and deletes it. openThemeSettings opens a chapter and goes through
 * menu, 设置 and 主题. It does not log in, so both tests log in a level-2 reader first.
 */
package com.example.hutaoappv1.reader3

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.ReaderRoute
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.ui.reader_v3.FontManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.reader

/** Reader v3 settings: a font from the stand-in's font list, and an uploaded reading background. */
@RunWith(RobolectricTestRunner::class)
class ReaderFontBgTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun click(text: String, substring: Boolean = false) {
        rule.waitForText(text, substring)
        // Waits for the label, then taps its last match in the unmerged tree, where a label may
        // appear more than once.
        rule.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).onLast().performClick()
    }

    private fun openThemeSettings() {
        rule.open(ReaderRoute(1001, 100101, "青云志"))
        rule.waitForText("林凡", substring = true)
        // Tapping the chapter text opens the menu.
        click("林凡", substring = true)
        click("设置")
        click("主题")
    }

    private fun scrollSettingsTo(index: Int) {
        // The last scrollable node is taken as the settings list. index counts its items, so the
        // callers' numbers depend on the list's order.
        rule.onAllNodes(hasScrollAction(), useUnmergedTree = true).onLast().performScrollToIndex(index)
    }

    /** The font the page's text is laid out in (its first paragraph with [text]). */
    private fun fontOfText(text: String): FontFamily? {
        val layouts = mutableListOf<TextLayoutResult>()
        // Reads the node's GetTextLayoutResult action straight from its semantics config and runs
        // it to fill the list. With no layout produced, the function returns null.
        rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).onFirst().fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action?.invoke(layouts)
        return layouts.firstOrNull()?.layoutInput?.style?.fontFamily
    }

    /** The downloaded font is chosen and the page is drawn in it. */
    @Test
    fun aFontOfTheListIsDownloadedAndChosen() {
        rule.loginReader(level = 2)
        openThemeSettings()
        scrollSettingsTo(7) // the fonts follow the themes, palettes, backgrounds, "字体" and the system font
        // click takes the last 下载 on screen, and the wait below expects that download to be
        // font_clock.
        click("下载")
        // waitForIdle inside the poll lets composition settle before selectedFontId is read.
        rule.waitUntil(30_000) { rule.waitForIdle(); FontManager.selectedFontId.value == "font_clock" }
        // The saved file under filesDir/reader_fonts_v3 must be as long as the server's font
        // bytes, so a partial download fails.
        assertEquals(server.reader.fonts.first { it.id == "font_clock" }.bytes.size.toLong(),
            File(rule.activity.filesDir, "reader_fonts_v3/font_clock.ttf").length())
        // Passes once the text is laid out in a family other than the default.
        rule.waitUntil(30_000) { fontOfText("林凡") != FontFamily.Default }
    }

    @Test
    fun aPickedImageBecomesTheReadingBackgroundAndIsDeleted() {
        val user = rule.loginReader(level = 2)
        openThemeSettings()
        scrollSettingsTo(3)
        // Before any upload, the background list shows this empty text.
        rule.waitForText("暂无自定义背景")
        click("上传")
        val image = File(rule.activity.cacheDir, "bg.png").also { f ->
            f.outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        rule.runOnUiThread {
            val shadow = shadowOf(rule.activity)
            // Runs after 上传 has started an activity for result: it takes that intent and answers
            // it with RESULT_OK and the image's file URI, in place of a real picker.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        }
        // Waits until the server holds a background for this user, which shows the upload
        // finished.
        rule.waitUntil(30_000) { rule.waitForIdle(); server.reader.backgrounds.any { it.uid == user.uid } }
        // hasText matches the whole text by default, so nodes reading 自定义背景（使用中） are not counted
        // here.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("自定义背景"), useUnmergedTree = true).fetchSemanticsNodes().size == 2 }
        click("自定义背景")
        rule.waitForText("自定义背景（使用中）")
        // Choosing the background marks it current on the server.
        assertTrue(server.reader.backgrounds.single { it.uid == user.uid }.isCurrent)
        click("删除")
        rule.waitForText("暂无自定义背景")
        // After 删除 the server keeps no background for this user, and the list shows its empty text
        // again.
        assertTrue(server.reader.backgrounds.none { it.uid == user.uid })
    }
}

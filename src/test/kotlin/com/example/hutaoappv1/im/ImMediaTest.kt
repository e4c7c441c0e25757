/*
 * Runs chat media flows through MainActivity against TestServer under Robolectric. @Before creates
 * two fresh users with a direct session between them and logs in as the first, so every test
 * starts with the friend's chat available. Files the friend sends are created on the server with
 * their bytes and confirmation already set, then posted as messages. What the app sends back is
 * read from the server's visible messages and stored files and compared byte for byte. Device
 * pieces come from Robolectric shadows: a MediaStore provider for the album, registered content
 * streams, canned activity results for the document picker, and MediaPlayer media info.
 */
package com.example.hutaoappv1.im

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.im.data.local.ImStickerEntity
import com.example.hutaoappv1.ui.screens.messages.moveSticker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.server.ImFile
import standin.server.User
import standin.server.contacts
import standin.server.im
import java.io.ByteArrayOutputStream

/** Media in a chat, from MainActivity: retry and delete a failed message, stickers, an image's preview and save. */
@RunWith(RobolectricTestRunner::class)
class ImMediaTest {
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var me: User
    private lateinit var friend: User
    private lateinit var sessionId: String

    @Before
    fun logIn() {
        // The nanoTime suffix keeps the e-mail addresses unique among users created on the shared
        // server.
        val n = System.nanoTime()
        me = server.users.create("mm$n@test", "pw", "Me$n")
        friend = server.users.create("mf$n@test", "pw", "Friend$n")
        // The direct session exists on the server before the app logs in.
        sessionId = server.im.directSession(me, friend)
        UserSession.onLoginSuccess(server.users.issueToken(me), mapOf("uid" to me.uid, "nickname" to me.nickname))
    }

    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(30_000) {
        rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Taps the first 消息 node, opens the row named [name], and returns once 发消息 shows.
     */
    private fun openChat(name: String) {
        rule.onAllNodes(hasText("消息")).onFirst().performClick()
        waitForText(name)
        rule.onNode(hasText(name)).performClick()
        waitForText("发消息")
    }

    /**
     * Different sizes give different bytes: 4×3 against 6×5 lets the tests tell pictures apart by
     * content.
     */
    private fun png(width: Int = 4, height: Int = 3): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** The device's album (MediaStore's images, readable with its permission granted): [pictures] by name, in order. */
    private fun album(vararg pictures: Pair<String, ByteArray>) {
        // The permission is granted first so the app can read the album at all.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Picture i is served at the collection URI plus id i + 1. For example, a.png is read from
        // .../1 and b.png from .../2.
        pictures.forEachIndexed { index, (_, bytes) ->
            shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(ContentUris.withAppendedId(collection, index + 1L)) { bytes.inputStream() }
        }
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun getType(uri: Uri) = "image/png"
            // A query on the whole collection lists every picture. A query on an item URI returns
            // only the row whose id matches the last path segment, so .../2 yields b.png alone.
            override fun query(uri: Uri, columns: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
                MatrixCursor(columns).apply {
                    pictures.forEachIndexed { index, (name, _) ->
                        if (uri != collection && uri.lastPathSegment != "${index + 1}") return@forEachIndexed
                        // Each requested column is looked up in the map, and unknown columns get
                        // null. Every picture shares bucket 1.
                        addRow(columns!!.map { column ->
                            mapOf(MediaStore.MediaColumns._ID to index + 1L, MediaStore.MediaColumns.DISPLAY_NAME to name, MediaStore.MediaColumns.BUCKET_ID to 1L)[column]
                        })
                    }
                }
            // The provider refuses writes: insert returns null, and update and delete affect 0
            // rows.
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        })
    }

    /** Picks [name] from the document picker the last tap opened. */
    private fun pickDocument(name: String, bytes: ByteArray) {
        // The file is written to the cache, and the activity the last tap started then receives
        // RESULT_OK with that file's URI.
        val file = java.io.File(rule.activity.cacheDir, name).apply { writeBytes(bytes) }
        rule.runOnUiThread {
            val shadow = shadowOf(rule.activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /** Taps the album's [label] button until the album takes it (a tap can come to nothing while the screen settles). */
    private fun tapUntilTaken(label: String) = rule.waitUntil(30_000) {
        // Each round taps the label and then waits up to 3 s for it to disappear, which ends the
        // outer wait. Failed taps and timeouts are swallowed so the loop can try again.
        runCatching { rule.onNode(hasText(label)).performClick() }
        runCatching { rule.waitUntil(3_000) { rule.onAllNodes(hasText(label)).fetchSemanticsNodes().isEmpty() } }.isSuccess
    }

    /**
     * Opens 更多 (again where a tap came to nothing) until its [action] shows enabled: the panel's
     * actions wait while the last send ends.
     */
    private fun moreActionWhenFree(action: String) = rule.waitUntil(30_000) {
        // The panel is opened only while the action is not shown. The wait ends once the action
        // shows as enabled.
        if (rule.onAllNodes(hasText(action)).fetchSemanticsNodes().isEmpty()) runCatching { rule.onNode(hasContentDescription("更多")).performClick() }
        rule.onAllNodes(hasText(action) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    /** What the friend sees from me in our chat, by the stand-in. */
    private fun receivedByFriend(type: String) = server.im.visibleMessages(friend.uid, sessionId).filter { it.senderUid == me.uid && it.msgType == type }

    /** A file the friend uploaded to the stand-in (its bytes are there, confirmed). */
    private fun friendFile(type: String, ext: String, mime: String, bytes: ByteArray): ImFile = server.im.newFile(
        friend.uid,
        mapOf("file_type" to type, "file_ext" to ext, "file_size" to bytes.size.toDouble(), "mime_type" to mime, "file_name" to "f.$ext")
    ).apply { this.bytes = bytes; confirmed = true }

    /**
     * A PNG the friend uploaded, ready to be posted as an image message.
     */
    private fun friendImage(bytes: ByteArray) = friendFile("image", "png", "image/png", bytes)

    /**
     * The message content names the file id, and media links the file on the server.
     */
    private fun postImage(file: ImFile) =
        server.im.post(friend, sessionId, "image", """{"msg_type":"image","file_id":"${file.fileId}"}""", media = file)

    @Test
    fun aFailedMessageIsResentThenAnotherDeleted() {
        // The friend owns the group and adds me, so my membership can be removed and restored from
        // the server.
        val group = server.contacts.createGroup(friend, "读书群", listOf(me.uid))
        server.im.post(friend, group.sessionId, "text", "欢迎")
        openChat("读书群")
        // Removed from the group, the sends fail.
        server.contacts.removeMember(group, me.uid)
        rule.onNode(hasSetTextAction()).performTextInput("第一条")
        rule.onNode(hasText("发送")).performClick()
        waitForText("发送失败", substring = true)
        server.contacts.addMember(group, me.uid)
        rule.onNode(hasText("第一条")).performTouchInput { longClick() }
        rule.onNode(hasText("重发")).performClick()
        waitForText("已重新发送")
        assertTrue(server.im.messages.any { it.senderUid == me.uid && it.content == "第一条" })

        server.contacts.removeMember(group, me.uid)
        rule.onNode(hasSetTextAction()).performTextInput("第二条")
        rule.onNode(hasText("发送")).performClick()
        waitForText("发送失败", substring = true)
        rule.onNode(hasText("第二条")).performTouchInput { longClick() }
        rule.onNode(hasText("删除")).performClick()
        waitForText("已删除")
        // The deleted failed message leaves the chat.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("第二条")).fetchSemanticsNodes().isEmpty() }
    }

    /** A tapped image opens full screen; its long-press sheet saves the image's own bytes to the gallery. */
    @Test
    fun anImageIsPreviewedAndSavedToTheGallery() {
        val bytes = png()
        postImage(friendImage(bytes))
        openChat(friend.nickname)
        waitForText("[图片]")
        rule.onNode(hasText("[图片]")).performClick()
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("图片")).fetchSemanticsNodes().isNotEmpty() }
        val gallery = shadowOf(rule.activity.contentResolver)
        val saved = ByteArrayOutputStream()
        // The save's first insert into the images collection is expected to come back as id 1, so
        // the bytes the app writes there land in saved.
        gallery.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved)
        rule.onNode(hasContentDescription("图片")).performTouchInput { longClick() }
        rule.onNode(hasText("保存到相册")).performClick()
        waitForText("已保存到相册")
        // There is exactly one insert, and it carries the PNG MIME type.
        assertEquals("image/png", gallery.insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertArrayEquals(bytes, saved.toByteArray())
    }

    /** A tapped voice message is fetched from the stand-in into the cache and played, with its progress shown. */
    @Test
    fun aVoiceMessageIsFetchedAndPlayed() {
        // Every data source reports a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(3_000, 0) }
        val voice = friendFile("voice", "m4a", "audio/mp4", byteArrayOf(0, 0, 0, 24))
        server.im.post(friend, sessionId, "voice", """{"msg_type":"voice","file_id":"${voice.fileId}","duration":3}""", media = voice)
        openChat(friend.nickname)
        waitForText("[语音]", substring = true)
        rule.onNode(hasText("[语音]", substring = true)).performClick()
        // The row turns to 播放中 at the tap; the progress moves once the fetched file plays
        val cached = java.io.File(rule.activity.cacheDir, "im_media/voice/${voice.fileId}")
        // The voice file is cached under im_media/voice/<fileId> with exactly the bytes the friend
        // uploaded.
        rule.waitUntil(30_000) { cached.exists() && cached.readBytes().contentEquals(voice.bytes) }
        rule.waitUntil(30_000) {
            // Each poll advances the main looper by 200 ms so playback moves on. The wait ends
            // once a 播放中 row no longer reads 0%.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            rule.onAllNodes(hasText("▶ 播放中", substring = true)).fetchSemanticsNodes().any { node ->
                node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().none { it.text.contains("播放中 0%") }
            }
        }
    }

    /**
     * A tapped video is downloaded from the stand-in into the cache and opens full screen (its player
     * waits for a surface, which Robolectric's SurfaceView never creates).
     */
    @Test
    fun aVideoIsDownloadedAndOpensFullScreen() {
        val video = friendFile("video", "mp4", "video/mp4", byteArrayOf(0, 0, 0, 32))
        server.im.post(friend, sessionId, "video", """{"msg_type":"video","file_id":"${video.fileId}","duration":3}""", media = video)
        openChat(friend.nickname)
        waitForText("[视频]")
        rule.onNode(hasText("[视频]")).performClick()
        // The loading text is the sign the full-screen player opened after the download.
        waitForText("视频加载中…")
        // The video is cached under im_media/video/<fileId> with the uploaded bytes.
        assertArrayEquals(video.bytes, java.io.File(rule.activity.cacheDir, "im_media/video/${video.fileId}").readBytes())
    }

    /** A txt file the friend sent: its preview's 内置阅读器打开 reads it in the reader. */
    @Test
    fun aTxtFileOpensInTheReader() {
        // The file's text is a chapter line followed by a body line, and the reader must show the
        // body line.
        val txt = friendFile("file", "txt", "text/plain", "第一章 归途\n夜色里的小城很安静。".toByteArray())
        server.im.post(friend, sessionId, "file", """{"file_id":"${txt.fileId}"}""", media = txt)
        openChat(friend.nickname)
        waitForText("f.txt")
        rule.onNode(hasText("f.txt")).performClick()
        waitForText("内置阅读器打开")
        rule.onNode(hasText("内置阅读器打开")).performClick()
        // the reader, not the preview: its text without the preview's buttons
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("下载文件到手机")).fetchSemanticsNodes().isEmpty() }
        // The body text is matched as a substring, since the reader may show it inside a longer
        // text.
        waitForText("夜色里的小城很安静。", substring = true)
    }

    /** Two pictures picked in the album reach the friend in order; the 更多 panel then sends a txt file. */
    @Test
    fun albumPicturesAreSentInOrderThenATxtFile() {
        val first = png(4, 3)
        // The two pictures have different sizes, so their order can be checked by their bytes.
        val second = png(6, 5)
        album("a.png" to first, "b.png" to second)
        openChat(friend.nickname)
        rule.onNode(hasContentDescription("更多")).performClick()
        rule.onNode(hasText("图片")).performClick()
        // b.png is the last picture, so once it shows, the album has listed both.
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("b.png")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription("a.png")).performClick()
        rule.onNode(hasContentDescription("b.png")).performClick()
        // a.png and b.png are picked in that order, which labels the button 发送(2).
        tapUntilTaken("发送(2)")
        rule.waitUntil(30_000) { receivedByFriend("image").size == 2 }
        // The friend receives the first picture's bytes, then the second's.
        assertEquals(listOf(first.toList(), second.toList()), receivedByFriend("image").map { server.im.files.getValue(it.fileId!!).bytes!!.toList() })
        // The 文本文件 action is used only once it is enabled again after the image sends.
        moreActionWhenFree("文本文件")
        rule.onNode(hasText("文本文件")).performClick()
        pickDocument("note.txt", "第一章".toByteArray())
        rule.waitUntil(30_000) { receivedByFriend("file").isNotEmpty() }
    }

    /**
     * A sticker collected from a message and one added from the album: the album's is sent, moved
     * (the order kept when the panel opens again) and deleted; the 更多 panel then sends a voice file.
     */
    @Test
    fun stickersAreCollectedAddedFromTheAlbumSentMovedAndDeleted() {
        val collected = friendImage(png())
        val picked = png(6, 5)
        // big.png is a valid PNG followed by 10 MiB of zeros, which takes it over the 10MB limit.
        album("s.png" to picked, "big.png" to png() + ByteArray(10 * 1024 * 1024))
        postImage(collected)
        openChat(friend.nickname)
        waitForText("[图片]")
        // A long press on the friend's image collects it as the first sticker.
        rule.onNode(hasText("[图片]")).performTouchInput { longClick() }
        rule.onNode(hasText("添加到表情")).performClick()
        waitForText("已收藏到表情包")
        rule.onNode(hasContentDescription("表情")).performClick()
        rule.onNode(hasText("表情包")).performClick()
        // Only the collected sticker shows as a cell at this point.
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("表情包")).fetchSemanticsNodes().size == 1 }
        // a picture over 10MB is refused, and the refusal shows
        rule.onNode(hasText("+")).performClick()
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("big.png")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription("big.png")).performClick()
        tapUntilTaken("添加")
        // The oversize picture is refused, and its error text shows.
        waitForText("图片不能超过10MB")
        rule.onNode(hasText("+")).performClick()
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("s.png")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription("s.png")).performClick()
        tapUntilTaken("添加")
        rule.waitUntil(30_000) { server.im.stickers[me.uid].orEmpty().size == 2 }
        // Entry 1 on the server is the album sticker, and .first is its file id.
        val added = server.im.stickers.getValue(me.uid)[1].first
        assertArrayEquals(picked, server.im.files.getValue(added).bytes)
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("表情包")).fetchSemanticsNodes().size == 2 }
        // The second cell sends the album sticker, which proves the cell order is collected, then
        // added.
        rule.onAllNodes(hasContentDescription("表情包"))[1].performClick()
        rule.waitUntil(30_000) { receivedByFriend("sticker").isNotEmpty() }
        assertEquals(added, receivedByFriend("sticker").single().fileId)

        // Manage: the collected one moves right (its arrow under the cell's centre), then the album's, now first, is deleted (top right).
        rule.onNode(hasText("管理")).performClick()
        // The tap lands 17 dp right of the first cell's centre and 12 dp above its bottom.
        rule.onAllNodes(hasContentDescription("表情包"))[0].performTouchInput { click(Offset(centerX + 17.dp.toPx(), bottom - 12.dp.toPx())) }
        rule.waitUntil(30_000) {
            // Moving the collected sticker right leaves the local order as [added, collected].
            runBlocking { ImModule.repository.observeStickers().first() }.map { it.fileId } == listOf(added, collected.fileId)
        }
        // The order is the device's: the panel closed and opened again (its list loaded anew) keeps it, and the first cell sends the album's.
        rule.onNode(hasContentDescription("表情")).performClick()
        // The panel is closed and cells are waited on until none show, so reopening it reloads the
        // list.
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("表情包")).fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasContentDescription("表情")).performClick()
        rule.waitUntil(30_000) {
            // The wait requires that no indeterminate progress bar shows, so the count of two
            // cells comes from the reloaded list.
            rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodes(hasContentDescription("表情包")).fetchSemanticsNodes().size == 2
        }
        assertEquals(listOf(added, collected.fileId), runBlocking { ImModule.repository.observeStickers().first() }.map { it.fileId })
        // The first cell now sends the album sticker, the same file id as before.
        rule.onAllNodes(hasContentDescription("表情包"))[0].performClick()
        rule.waitUntil(30_000) { receivedByFriend("sticker").size == 2 }
        assertEquals(added, receivedByFriend("sticker").last().fileId)
        rule.onNode(hasText("管理")).performClick()
        // The tap lands 12 dp in from the top-right corner of the first cell, which now holds the
        // album sticker.
        rule.onAllNodes(hasContentDescription("表情包"))[0].performTouchInput { click(Offset(right - 12.dp.toPx(), 12.dp.toPx())) }
        // After the delete, the server keeps only the collected sticker.
        rule.waitUntil(30_000) { server.im.stickers[me.uid].orEmpty().map { it.first } == listOf(collected.fileId) }
        waitForText("已删除表情包")
        moreActionWhenFree("语音文件")
        rule.onNode(hasText("语音文件")).performClick()
        // The picker answers with a voice.m4a file, which the friend must then receive as a voice
        // message.
        pickDocument("voice.m4a", byteArrayOf(0, 0, 0, 24))
        rule.waitUntil(30_000) { receivedByFriend("voice").isNotEmpty() }
    }

    @Test
    fun movingAStickerOfAnEmptyOrStaleListDoesNothing() = runBlocking {
        // Lets MainActivity finish composing before the repository is used.
        rule.waitForIdle()
        val sticker = ImStickerEntity(fileId = "gone")
        // moveSticker is called once with an empty list and once with a list that lacks the
        // sticker. The test passes if neither call throws.
        moveSticker(1, ImModule.repository, mutableStateOf(emptyList()), sticker)
        moveSticker(-1, ImModule.repository, mutableStateOf(listOf(ImStickerEntity(fileId = "other"))), sticker)
    }
}

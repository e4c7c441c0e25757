/*
 * Checks the profile tab of a logged-in user against the server: points and a revoked token, an
 * earlier avatar and a new nickname on the edit page, and the card page with its QR code and saved
 * poster. Avatars and tokens are set up directly in the server's maps before the app loads them;
 * the poster is caught by registering an output stream for the gallery URI the app inserts.
 */
package com.example.hutaoappv1.account

import android.content.ContentUris
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.example.hutaoappv1.data.model.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import standin.server.AvatarRecord
import standin.server.account

/** The profile tab of a logged-in user: refresh and expiry, edit profile (avatar, nickname), my card and saving it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ProfileTest : AccountUiTest() {
    @Test
    fun theProfileShowsTheServersInfoAndLogsOutWhenTheLoginExpired() {
        val user = server.users.create("40001@qq.com", "pass01", "积分读者")
        val token = rule.logIn(server, user)
        // Points change on the server after login, so "积分 42" can only come from the profile's own
        // fetch.
        user.points = 42
        rule.openProfileTab()
        rule.waitForText("积分 42")

        // With the token revoked, the refresh logs the session out.
        server.users.revoke(token)
        rule.onNode(hasContentDescription("刷新")).performClick()
        rule.waitForText("点击登录")
        assertFalse(UserSession.isLoggedIn)
    }

    @Test
    fun chooseAPastAvatarAndANewNicknameOnTheEditProfilePage() {
        val user = server.users.create("40005@qq.com", "pass05", "换头像")
        // Two records with consecutive ids from nextImgId, both pointing at the same URL; newer is
        // made current.
        val (older, newer) = List(2) { AvatarRecord(server.account.nextImgId.getAndIncrement(), "${server.baseUrl}avatar/none.jpg") }
        server.account.avatars[user.uid] = java.util.concurrent.CopyOnWriteArrayList(listOf(older, newer))
        server.account.currentAvatar[user.uid] = newer.imgId
        rule.logIn(server, user)
        rule.openProfileTab()
        rule.click("换头像")
        rule.waitForText("个人信息")
        // the avatar (the nickname's first letter while there is no picture) opens edit profile
        rule.onNode(hasText("换") and hasClickAction()).performClick()
        rule.waitForText("历史头像")
        // the grid lists the newest first: the second is the older avatar
        val inGrid = hasClickAction() and hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.CollectionInfo))
        rule.onAllNodes(inGrid)[1].performClick()
        rule.waitForToast("头像更新成功")
        assertEquals(older.imgId, server.account.currentAvatar[user.uid])
        // The session takes the URL of the chosen record.
        assertEquals(older.url, UserSession.userInfo.avatar)

        rule.click("修改")
        rule.type(0, "新昵称")
        rule.click("保存")
        rule.waitForToast("昵称修改成功")
        assertEquals("新昵称", user.nickname)
        assertEquals("新昵称", UserSession.userInfo.nickname)
    }

    @Test
    fun myCardShowsTheUsersQrCodeAndSavesItsPoster() {
        val user = server.users.create("40006@qq.com", "pass06", "名片读者")
        rule.logIn(server, user)
        rule.openProfileTab()
        rule.click("我的名片")
        rule.waitForText("ID: ${user.uid}")
        rule.onNode(hasContentDescription("名片二维码")).assertExists()
        // saving writes the poster as a PNG into a new picture of the gallery (the first this test's
        // resolver inserts, so its id is 1)
        val gallery = shadowOf(rule.activity.contentResolver)
        val poster = ByteArrayOutputStream()
        // Registered before the click so the app's write lands in poster.
        gallery.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), poster)
        rule.click("保存到相册")
        rule.waitForToast("个人名片已保存到相册")
        // single: saving inserted exactly one row.
        assertEquals("image/png", gallery.insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // A PNG file starts with one non-text byte and then the letters PNG, so bytes 1 to 3 must
        // read "PNG".
        assertEquals("PNG", String(poster.toByteArray().copyOfRange(1, 4)))
    }
}

package com.example.hutaoappv1.im

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.im.ImQrCodeRoutes.ParsedRoute.FriendAdd
import com.example.hutaoappv1.im.ImQrCodeRoutes.ParsedRoute.GroupJoin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hutaoapp:// links of the manifest: MainActivity publishes them, ImQrCodeRoutes reads them. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @Test
    fun aGroupLinkThatOpensTheAppIsPublishedForTheRouter() {
        TestServer.server
        val link = ImQrCodeRoutes.buildGroupJoinContent("12", "a b&c")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link), ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use {
            assertEquals(GroupJoin("12", "a b&c"), ImQrCodeRoutes.parseContent(MainActivity.pendingDeepLinkFlow.value!!))
        }
        MainActivity.consumePendingDeepLink()
    }

    @Test
    fun routesNeedTheirSchemeAndParameters() {
        assertEquals(FriendAdd("7"), ImQrCodeRoutes.parseContent(" HUTAOAPP://friend/add?uid=7\n"))
        assertNull(ImQrCodeRoutes.parseContent("hutaoapp://group/join?group_id=12"))
        assertNull(ImQrCodeRoutes.parseContent("hutaoapp://friend/add?uid="))
        assertNull(ImQrCodeRoutes.parseContent("https://example.com/friend/add?uid=7"))
    }
}

/*
 * Launches MainActivity through ActivityScenario with a group-join VIEW intent. It checks that the
 * pending link in MainActivity.pendingDeepLinkFlow is consumed once and not replayed after
 * recreation. A second test calls ImQrCodeRoutes.parseContent on accepted and rejected content.
 */
package com.example.hutaoappv1.im

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.hutaoappv1.MainActivity
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.im.ImQrCodeRoutes.ParsedRoute.FriendAdd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hutaoapp:// links of the manifest: MainActivity publishes them, MainApp routes them through ImQrCodeRoutes. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The tabs count as shown while some node reads 首页; the group preview opened over them hides
     * that text.
     */
    private fun tabsShown() = rule.onAllNodes(hasText("首页")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aGroupLinkThatOpensTheAppIsRoutedOnceAndNotAfterRecreation() {
        // Referenced only so the shared server is running before the activity launches.
        TestServer.server
        // The group name holds a space and an ampersand, which puts the builder's query encoding
        // through the round trip.
        val link = ImQrCodeRoutes.buildGroupJoinContent("12", "a b&c")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link), ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // MainApp opens the group preview over the tabs and consumes the link
            rule.waitUntil(30_000) { MainActivity.pendingDeepLinkFlow.value == null && !tabsShown() }
            // After recreation the tabs return and the flow stays null, so the consumed link is
            // not routed again.
            scenario.recreate()
            rule.waitUntil(30_000) { tabsShown() }
            assertNull(MainActivity.pendingDeepLinkFlow.value)
        }
    }

    @Test
    fun routesNeedTheirSchemeAndParameters() {
        // Surrounding whitespace and an upper-case scheme are accepted. A group link, an empty uid
        // and an https URL all give null.
        assertEquals(FriendAdd("7"), ImQrCodeRoutes.parseContent(" HUTAOAPP://friend/add?uid=7\n"))
        assertNull(ImQrCodeRoutes.parseContent("hutaoapp://group/join?group_id=12"))
        assertNull(ImQrCodeRoutes.parseContent("hutaoapp://friend/add?uid="))
        assertNull(ImQrCodeRoutes.parseContent("https://example.com/friend/add?uid=7"))
    }
}

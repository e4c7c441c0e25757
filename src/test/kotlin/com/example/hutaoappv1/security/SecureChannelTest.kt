/*
 * Exercises the encrypted request path with Robolectric against TestServer. setUp initialises
 * ApiDomainManager and SecurityManager with the application context. checkVersion then posts the
 * app's version codes through SecureRequestHelper.postEncryptedBlocking and gets back the decoded
 * answer as a map, whose numbers are compared as Double. keyExpiryRule checks
 * CryptoHelper.isKeyExpired directly, with no server involved.
 */
package com.example.hutaoappv1.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.hutaoappv1.TestServer
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.network.domain.ApiDomainManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureChannelTest {
    private val server = TestServer.server

    @Before
    fun setUp() {
        // Both managers are initialised before every test, because Robolectric gives each test a
        // fresh application.
        val context = ApplicationProvider.getApplicationContext<Context>()
        ApiDomainManager.init(context)
        SecurityManager.init(context)
    }

    private fun checkVersion() = SecureRequestHelper.postEncryptedBlocking(
        AppConfig.checkVersionUrl,
        mapOf("version_code" to AppConfig.APP_VERSION_CODE, "version_name" to AppConfig.APP_VERSION_NAME, "build_code" to AppConfig.APP_BUILD_CODE)
    )

    @Test
    fun encryptedPostHandshakesAndDecryptsTheAnswer() {
        // Raising the server's latest version to 400 and 4.0.0 makes the running build need an
        // upgrade.
        server.latestVersion = server.latestVersion.copy(versionCode = 400, versionName = "4.0.0")
        val answer = checkVersion()!!
        assertEquals(0.0, answer["code"])
        val data = answer["data"] as Map<*, *>
        assertEquals(1.0, data["need_upgrade"])
        assertEquals("4.0.0", data["target_version_name"])
        // After the handshake, this device's id is among the ids the server has recorded.
        assertTrue(SecurityManager.getInstance().getDeviceId() in server.deviceIds)
    }

    @Test
    fun aKeyTheServerNoLongerKnowsIsReplacedByOneMoreHandshake() {
        assertEquals(0.0, checkVersion()!!["code"])
        // Once the server has dropped its keys, the next post must still answer code 0, so the
        // client handshakes again.
        server.forgetKeys()
        assertEquals(0.0, checkVersion()!!["code"])
        assertTrue(SecurityManager.getInstance().getDeviceId() in server.deviceIds)
    }

    @Test
    fun keyExpiryRule() {
        val now = System.currentTimeMillis()
        val threeHours = 3 * 3600 * 1000L
        // Cases: a first time one second ago with a second time three hours ahead holds, and so
        // does a second value of 0; a first value of 0, a first time more than three hours old, or
        // a second time already past each count as expired.
        assertFalse(CryptoHelper.isKeyExpired(now - 1000, now + threeHours, threeHours))
        assertFalse(CryptoHelper.isKeyExpired(now - 1000, 0, threeHours))
        assertTrue(CryptoHelper.isKeyExpired(0, now + threeHours, threeHours))
        assertTrue(CryptoHelper.isKeyExpired(now - threeHours - 1000, now + threeHours, threeHours))
        assertTrue(CryptoHelper.isKeyExpired(now - 1000, now - 1, threeHours))
    }
}

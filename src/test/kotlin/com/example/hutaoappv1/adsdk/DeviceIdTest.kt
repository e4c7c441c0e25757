/*
 * Checks which device id AdSdkExample reports through DeviceIdManager: the Settings.Secure
 * ANDROID_ID on SDK 32, null on SDK 33, and DeviceIdManager.sharedId instead of the fetched id
 * once it is set. Each test forges Build.VERSION.SDK_INT and clears the DeviceIdManager singleton
 * before it builds a host. restore puts both back and clears sharedId, so later tests see the real
 * values.
 */
package com.example.hutaoappv1.adsdk

import android.app.Activity
import android.os.Build
import android.provider.Settings
import device.identity.DeviceIdManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import standin.adsdk.AdSdkExample

/** Job 3: DeviceIdManager's device id (fetched on API 32 and below; a shared id comes first). */
@RunWith(RobolectricTestRunner::class)
class DeviceIdTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val sdk = Build.VERSION.SDK_INT

    /**
     * SDK_INT is forged before the singleton is cleared and the host is built. The manager created
     * for this host then sees the forged level instead of an instance made under another level.
     */
    private fun freshManager(sdkInt: Int): AdSdkExample {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdkInt)
        ReflectionHelpers.setStaticField(DeviceIdManager::class.java, "instance", null)
        return AdSdkExample(activity)
    }

    @After
    fun restore() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        ReflectionHelpers.setStaticField(DeviceIdManager::class.java, "instance", null)
        DeviceIdManager.sharedId = null
    }

    @Test
    fun theDeviceIdIsTheDevicesIdUnlessAnIdIsShared() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val host = freshManager(32)
        assertEquals("a1b2c3d4e5f60718", host.deviceId())
        // sharedId is set after the first read and still wins on the same host, so the id is
        // looked up on every deviceId call rather than fixed when the host is built.
        DeviceIdManager.sharedId = "shared-7"
        assertEquals("shared-7", host.deviceId())
    }

    @Test
    fun aboveApi32NoIdIsFetched() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        assertNull(freshManager(33).deviceId())
    }
}

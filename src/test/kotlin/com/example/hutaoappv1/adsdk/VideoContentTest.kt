/*
 * Drives AdSdkExample inside a Robolectric activity against StandInInventory. Each test offers
 * inventory for named positions, starts video content or a drama, and checks both the ordered
 * host.events strings and the last ErrorManager report. The inventory is cleared after every test
 * so that offers do not carry over into the next one.
 */
package com.example.hutaoappv1.adsdk

import android.app.Activity
import com.kc.openset.StandInInventory
import com.kc.openset.ad.base.bridge.video.StandInVideoFragment
import com.kc.openset.util.ErrorManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.adsdk.AdSdkExample

/** Job 2: video content (VideoContentManager) and short drama (VideoTubeManager) over the stand-in content SDK. */
@RunWith(RobolectricTestRunner::class)
class VideoContentTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = AdSdkExample(activity)

    @After
    fun clear() = StandInInventory.clear()

    /**
     * Reaches the load object of the current video fragment. It throws when no videoResult exists.
     */
    private fun load() = (host.videoResult!!.fragment as StandInVideoFragment).load

    @Test
    fun aDramaPlaysItsFreeEpisodesAndARewardedVideoUnlocksTheNext() {
        StandInInventory.offer("drama-scene", 0)
        StandInInventory.offer("drama-reward", 200)
        // With free = 2, episode 1 plays. Episode 2 is not free, so play returns false, and the
        // rewarded video offered for drama-reward unlocks it, after which it plays.
        host.drama("drama-scene", "drama-reward", "u1", free = 2, unlock = 1)
        assertTrue(load().play(1))
        assertFalse(load().play(2))
        assertEquals(listOf("loadSuccess", "unlockSuccess"), host.events)
        assertTrue("the unlocked episode plays", load().isPlaying)
        assertTrue(host.videoResult!!.onBackPress())

        val result = host.videoResult!!
        // Hiding the fragment pauses playback, and showing it again resumes playback.
        result.setUserVisibleHint(false)
        assertFalse(load().isPlaying)
        result.setUserVisibleHint(true)
        assertTrue(load().isPlaying)
        result.destroy()
        assertNull(result.fragment)
    }

    @Test
    fun aLockedEpisodeStaysLockedWhenNoRewardedVideoComes() {
        StandInInventory.offer("drama-scene", 0)
        host.drama("drama-scene", "no-reward", "u1", free = 1, unlock = 1)
        assertFalse(load().play(1))
        assertEquals(listOf("loadSuccess", "unlockFail:70040"), host.events)
        assertEquals("70041|70040no ad for position no-reward|drama-scene", ErrorManager.reported().last())
        assertFalse(load().play(1))
    }

    @Test
    fun videoContentReportsWhatPlays() {
        StandInInventory.offer("feed", 0)
        host.videoContent("feed")
        load().play(0)
        load().complete()
        load().play(1)
        load().complete()
        assertEquals(listOf("loadSuccess", "start:0", "complete:0", "start:1", "complete:1"), host.events)
        // Plain video content leaves the back press unhandled, while the drama consumed it.
        assertFalse(host.videoResult!!.onBackPress())
    }

    @Test
    fun aSceneWithoutContentIsReportedAndNothingLoads() {
        host.videoContent("empty")
        assertEquals("70040|no ad for position empty|empty", ErrorManager.reported().last())
        host.drama("empty-drama", "r", "u", 1, 1)
        // An empty scene name fails with 70039, a code different from the 70040 of an unknown
        // scene.
        host.drama("", "r", "u", 1, 1)
        // Each load that comes to nothing tells its caller so.
        assertEquals(listOf("loadFail:70040", "loadFail:70040", "loadFail:70039"), host.events)
    }
}

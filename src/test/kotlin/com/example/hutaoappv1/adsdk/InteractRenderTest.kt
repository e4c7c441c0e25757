/*
 * Drives AdSdkExample.interact, which builds an interactive layer from the template URL in an ad's
 * InteractConfig and places it over a content view inside container. The test then checks the view
 * tree and two static logs. Templates are registered with UGenHelper.putTemplate, rendering
 * finishes only after the main looper is idled, and the layer is found by its "easy_pfwv" tag.
 * InteractLog records the load and render stages with their codes. InteractEventReporter records
 * user-facing events. Both logs are cleared after each test, so the exact-list assertions see only
 * the current test's entries.
 */
package com.example.hutaoappv1.adsdk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.bytedance.sdk.openadsdk.core.model.AdInfo
import com.bytedance.sdk.openadsdk.core.model.InteractConfig
import com.bytedance.sdk.openadsdk.core.stats.InteractEventReporter
import com.bytedance.sdk.openadsdk.core.ugeno.UGenHelper
import com.bytedance.sdk.openadsdk.core.ugeno.component.interact.InteractLog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.adsdk.AdSdkExample

/** Job 4: the interactive layer of an ad (InteractController, InteractComponent, RenderTask) over the stand-in engine. */
@RunWith(RobolectricTestRunner::class)
class InteractRenderTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val container = FrameLayout(activity).also { activity.setContentView(it) }
    private val content = FrameLayout(activity).also { container.addView(it) }
    private val host = AdSdkExample(activity)

    /**
     * A URL puts a template config into expressConfig. native adds a config with no template id
     * and no URL into nativeConfig. With neither, the AdInfo carries only its type.
     */
    private fun ad(type: Int, url: String?, native: Boolean = false) = AdInfo(type).apply {
        if (url != null) expressConfig = InteractConfig("t1", url, 2, 0)
        if (native) nativeConfig = InteractConfig(null, null, 2, 1)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Searches the whole decor view, so it finds the layer wherever it was attached and returns
     * null once the layer is removed.
     */
    private fun layer(): View? = activity.window.decorView.findViewWithTag("easy_pfwv")

    @After
    fun clear() {
        InteractLog.clear()
        InteractEventReporter.clear()
    }

    @Test
    fun aTemplateLayerRendersHiddenShowsWhenAskedAndClosesAway() {
        UGenHelper.putTemplate("https://t/shake", """{"text":"摇一摇","interact":{"kind":"shake"}}""")
        val controller = host.interact(ad(5, "https://t/shake"), container, content)
        idle()
        // The layer is attached hidden, and only the callback's onShow makes it visible.
        assertEquals(View.GONE, layer()!!.visibility)
        controller.currentCallback.onShow()
        assertEquals(View.VISIBLE, layer()!!.visibility)
        layer()!!.performClick()
        controller.currentCallback.onReport()
        controller.currentCallback.onClose()
        // The removal after onClose is checked only after the looper has run again.
        idle()
        assertNull(layer())
        // Render entries appear only after a load entry that succeeded with code 0.
        assertEquals(listOf("start:1", "load:true:1:0", "renderStart:1", "render:true:1"), InteractLog.entries())
        assertEquals(listOf("event:click", "report", "close"), InteractEventReporter.sent())
    }

    @Test
    fun aSecondRenderReplacesTheFirstLayer() {
        UGenHelper.putTemplate("https://t/a", """{"text":"a"}""")
        val controller = host.interact(ad(9, "https://t/a"), container, content)
        idle()
        controller.render(container, content)
        idle()
        // Counts tagged children of container: a second render must leave exactly one layer and
        // must not stack a second one on the first.
        assertEquals(1, (0 until container.childCount).count { container.getChildAt(it).tag == "easy_pfwv" })
    }

    @Test
    fun failuresAreLoggedWithTheirCodes() {
        UGenHelper.putTemplate("https://t/bad", "not json")
        UGenHelper.putTemplate("https://t/empty", """{"title":"no text"}""")
        // Traced per call: a URL with no template logs start:1 then load:false:1:4. Text that is
        // not JSON logs load:true:1:0 and then load:false:1:3. JSON without a "text" field loads,
        // and after the idle it logs renderStart:1 and render:false:1:101.
        host.interact(ad(5, "https://t/missing"), container, content)
        host.interact(ad(5, "https://t/bad"), container, content)
        host.interact(ad(5, "https://t/empty"), container, content)
        idle()
        // These calls come after the idle, so their entries follow the render of the "empty" ad.
        // Type 6 ends at load:false:1:2, a LinearLayout container at load:false:1:1, and a
        // native-only ad with no URL logs start:2 and load:false:2:2.
        host.interact(ad(6, "https://t/empty"), container, content)
        host.interact(ad(5, "https://t/empty"), LinearLayout(activity), content)
        host.interact(ad(3, null, native = true), container, content)
        assertEquals(
            listOf(
                "start:1", "load:false:1:4",
                "start:1", "load:true:1:0", "load:false:1:3",
                "start:1", "load:true:1:0",
                "renderStart:1", "render:false:1:101",
                "start:1", "load:false:1:2",
                "start:1", "load:false:1:1",
                "start:2", "load:false:2:2",
            ),
            InteractLog.entries(),
        )
        // Only the render failure reaches the host's events; load failures appear in InteractLog
        // alone.
        assertEquals(listOf("renderFail"), host.events)
        // No failed call leaves a layer behind.
        assertNull(layer())
    }
}

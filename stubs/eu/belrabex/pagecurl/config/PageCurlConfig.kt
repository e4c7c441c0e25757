/*
 * Stand-in for the page-curl library eu.belrabex.pagecurl (a fork of eu.wewox.pagecurl, not served by
 * any registry): only the members the readers call. No curl is drawn; the current page is shown and
 * pages turn by drag and tap through PageCurlState.
 */
package eu.belrabex.pagecurl.config

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

class PageCurlConfig(
    backPageColor: Color,
    val backPageContentAlpha: Float,
    val shadowColor: Color,
    val shadowAlpha: Float,
    val forceLegacyRenderer: Boolean,
    val dragInteraction: DragInteraction,
    onCustomTap: Density.(IntSize, Offset) -> Boolean
) {
    var backPageColor by mutableStateOf(backPageColor)
    internal var onCustomTap by mutableStateOf(onCustomTap)

    /** How a drag turns pages. */
    interface DragInteraction {
        enum class PointerBehavior { Default, PageEdge }
    }

    /** Pages turn by a horizontal drag gesture. */
    class GestureDragInteraction(val pointerBehavior: DragInteraction.PointerBehavior = DragInteraction.PointerBehavior.Default) : DragInteraction
}

@Composable
fun rememberPageCurlConfig(
    backPageColor: Color = Color.White,
    backPageContentAlpha: Float = 0.1f,
    shadowColor: Color = Color.Black,
    shadowAlpha: Float = 0.2f,
    forceLegacyRenderer: Boolean = false,
    keepFirstPage: Boolean = false,
    dragInteraction: PageCurlConfig.DragInteraction = PageCurlConfig.GestureDragInteraction(),
    tapCustomEnabled: Boolean = true,
    onCustomTap: Density.(IntSize, Offset) -> Boolean = { _, _ -> false }
): PageCurlConfig {
    // keepFirstPage only shapes the drawn curl, which this stand-in does not draw
    val custom: Density.(IntSize, Offset) -> Boolean = if (tapCustomEnabled) onCustomTap else { _, _ -> false }
    val tap by rememberUpdatedState(custom)
    return remember {
        PageCurlConfig(backPageColor, backPageContentAlpha, shadowColor, shadowAlpha, forceLegacyRenderer, dragInteraction) { size, offset -> tap(size, offset) }
    }
}

/*
 * Stand-in for the page-curl library eu.belrabex.pagecurl (see config/PageCurlConfig.kt): PageCurl
 * shows the current page; a horizontal drag or a tap on the left/right third turns it.
 */
package eu.belrabex.pagecurl.page

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import eu.belrabex.pagecurl.config.PageCurlConfig
import kotlinx.coroutines.launch

class PageCurlState(initialCurrent: Int) {
    internal var max by mutableIntStateOf(Int.MAX_VALUE)

    var current by mutableIntStateOf(initialCurrent)
        private set

    /** The turn in progress, 0 when no page is being turned. */
    var progress by mutableFloatStateOf(0f)
        internal set

    suspend fun snapTo(value: Int) {
        current = value.coerceIn(0, (max - 1).coerceAtLeast(0))
        progress = 0f
    }

    /**
     * Jumps straight to the next page with no animation and takes no animation block, unlike the
     * page-curl library, whose next() animates the curl across before the page changes.
     */
    suspend fun next() = snapTo(current + 1)

    suspend fun prev() = snapTo(current - 1)
}

@Composable
fun rememberPageCurlState(initialCurrent: Int = 0): PageCurlState = remember { PageCurlState(initialCurrent) }

@Composable
fun PageCurl(
    count: Int,
    modifier: Modifier = Modifier,
    state: PageCurlState = rememberPageCurlState(),
    config: PageCurlConfig,
    content: @Composable (Int) -> Unit
) {
    state.max = count
    val scope = rememberCoroutineScope()
    Box(
        modifier
            .pointerInput(state, config) {
                // a long press is no tap: it is left to the page's own text selection
                detectTapGestures(onLongPress = {}) { offset ->
                    if (config.onCustomTap(this, size, offset)) return@detectTapGestures
                    when {
                        offset.x < size.width / 3f -> scope.launch { state.prev() }
                        offset.x > size.width * 2f / 3f -> scope.launch { state.next() }
                    }
                }
            }
            .pointerInput(state) {
                var total = 0f
                detectHorizontalDragGestures(
                    onDragStart = { total = 0f },
                    onDragEnd = {
                        state.progress = 0f
                        val threshold = size.width / 8f
                        when {
                            total < -threshold -> scope.launch { state.next() }
                            total > threshold -> scope.launch { state.prev() }
                        }
                    },
                    onDragCancel = { state.progress = 0f }
                ) { _, dx ->
                    total += dx
                    state.progress = (total / size.width).coerceIn(-1f, 1f)
                }
            }
    ) {
        content(state.current)
    }
}

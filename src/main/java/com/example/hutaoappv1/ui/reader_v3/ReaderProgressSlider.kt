/*
 * A 0–100 percentage slider for reading progress, drawn on a Canvas with tap and drag handling and
 * a percentage badge above the fill while dragging. The caller owns value and the dragging flag:
 * touches report values through onValueChange and a final one through onValueChangeFinished, while
 * the drawn fill and badge always come from value, so they move only when the caller passes the
 * new value back. A local gestureValue remembers the last touched value and is resynced from value
 * whenever no drag is active. While isLoading is true, touch is ignored and a spinner sits over
 * the track.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
internal fun ReaderProgressSlider(
    value: Float,
    isDragging: Boolean,
    isLoading: Boolean,
    activeColor: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: (Float) -> Unit
) {
    // Starts at 1 and is kept at least 1, so valueFromX never divides by zero before layout or at
    // zero width.
    var widthPx by remember { mutableFloatStateOf(1f) }
    // Values outside 0–100 from the caller are clamped here, so the fill width and the badge text
    // never leave the track range.
    val safeValue = value.coerceIn(0f, 100f)
    // Holds the last value produced by a touch; the drag end and cancel callbacks report it rather
    // than value, so they commit exactly the last position touched, whatever the caller has passed
    // back.
    var gestureValue by remember { mutableFloatStateOf(safeValue) }
    val density = LocalDensity.current

    // Maps a horizontal touch position to a percentage of the slider width.
    fun valueFromX(x: Float): Float = (x / widthPx * 100f).coerceIn(0f, 100f)

    // While no gesture is active, the local gesture value is resynced to the caller's value.
    // During a drag it is left alone so incoming values cannot pull the drag position back.
    LaunchedEffect(safeValue, isDragging) {
        if (!isDragging) gestureValue = safeValue
    }

    Box(
        modifier = modifier
            .height(44.dp)
            .onSizeChanged { widthPx = it.width.toFloat().coerceAtLeast(1f) }
            .pointerInput(widthPx, isLoading) {
                // While loading, the handler block returns at once, so taps are ignored. Because
                // isLoading is a key, the block restarts when loading ends.
                if (isLoading) return@pointerInput
                // Example: on a 300px track a tap at x = 150 gives 150 / 300 * 100 = 50; a tap at
                // x = -20 or x = 330 is clamped to 0 or 100.
                detectTapGestures { offset ->
                    val next = valueFromX(offset.x)
                    gestureValue = next
                    onValueChange(next)
                    // A tap is treated as a complete change, so it fires both callbacks with the
                    // same value.
                    onValueChangeFinished(next)
                }
            }
            .pointerInput(widthPx, isLoading) {
                if (isLoading) return@pointerInput
                // A drag reports a value as soon as it starts, at the touch-down position, then on
                // every move, and each move is consumed so enclosing scrollers do not also act on
                // it. Both end and cancel finish with the last gestureValue, so an interrupted
                // drag still commits where it stopped.
                detectDragGestures(
                    onDragStart = { offset ->
                        val next = valueFromX(offset.x)
                        gestureValue = next
                        onValueChange(next)
                    },
                    onDragEnd = { onValueChangeFinished(gestureValue) },
                    onDragCancel = { onValueChangeFinished(gestureValue) },
                    onDrag = { change, _ ->
                        change.consume()
                        val next = valueFromX(change.position.x)
                        gestureValue = next
                        onValueChange(next)
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The track thickens from 4dp to 6dp while dragging and stays vertically centred in
            // the 44dp box.
            val trackHeight = if (isDragging) 6.dp.toPx() else 4.dp.toPx()
            val top = (size.height - trackHeight) / 2f
            val radius = CornerRadius(trackHeight / 2f)
            drawRoundRect(
                color = contentColor.copy(alpha = 0.2f),
                topLeft = Offset(0f, top),
                size = Size(size.width, trackHeight),
                cornerRadius = radius
            )
            // The fill width is a share of the full canvas width: a value of 40 on a 300px track
            // draws a 120px fill over the 20%-alpha background track, and both share the same top
            // and corner radius.
            drawRoundRect(
                color = activeColor,
                topLeft = Offset(0f, top),
                size = Size(size.width * safeValue / 100f, trackHeight),
                cornerRadius = radius
            )
        }

        if (isDragging) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset {
                        val badgeWidthPx = with(density) { 46.dp.toPx() }
                        // The badge is centred over the fill end, then clamped so it stays inside
                        // the track. For example, with a 300px track, a 46px badge and a value of
                        // 2, the centre is at 6px, so x = 6 - 23 = -17, which is clamped to 0.
                        val centerX = widthPx * safeValue / 100f
                        // If the track is narrower than the badge, maxX becomes 0 and the badge is
                        // pinned to the start.
                        val maxX = (widthPx - badgeWidthPx).coerceAtLeast(0f)
                        // The vertical offset is a fixed -26dp from the box's top edge, which
                        // places the 22dp badge above the 44dp touch box.
                        IntOffset(
                            (centerX - badgeWidthPx / 2f).coerceIn(0f, maxX).roundToInt(),
                            with(density) { (-26).dp.roundToPx() }
                        )
                    }
                    .width(46.dp)
                    .height(22.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(contentColor.copy(alpha = 0.92f)),
                contentAlignment = Alignment.Center
            ) {
                // toInt truncates, so 99.9 shows as 99%; the text is black only when contentColor
                // equals white exactly, otherwise white.
                Text(
                    text = "${safeValue.toInt()}%",
                    color = if (contentColor == Color.White) Color.Black else Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // The spinner overlays the track's centre in a 28dp translucent disc; it is emitted last,
        // so it is drawn above the track and any badge.
        if (isLoading) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = contentColor.copy(alpha = 0.92f)
                )
            }
        }
    }
}

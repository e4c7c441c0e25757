/*
 * Builds the reader menu's controls: a percent progress slider painted on a Canvas, a two-segment
 * scroll/page switch, a typography stepper with round minus and plus buttons, and a compact framed
 * menu item. Each control takes contentColor for text and tints and trackColor as the accent,
 * mixed with fixed alphas. They report user actions through callbacks and change no model
 * themselves. The slider is the only one with local state: its own drag value shadows the incoming
 * progress during a drag, and it calls onSeek once when a drag ends, or at once on a tap. The
 * others are stateless and redraw from their parameters.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.data.model.ReadingMode
import kotlin.math.roundToInt

/**
 * Works on a 0 to 100 scale: progress comes in as a percent and onSeek receives one. Moving the
 * finger only updates the local preview, and the caller hears about a drag once, on release. A
 * cancelled drag resets the preview from progress without seeking.
 */
@Composable
private fun ReaderProgressSlider(
    progress: Float,
    onSeek: (Float) -> Unit,
    contentColor: Color,
    trackColor: Color,
    modifier: Modifier = Modifier
) {
    // Held so the marker offset below can convert its dp sizes to pixels.
    val density = LocalDensity.current
    // Starts at 1 instead of 0, so valueFromX never divides by zero before the first layout pass
    // reports a real width.
    var sliderWidthPx by remember { mutableFloatStateOf(1f) }
    // True from drag start until drag end or cancel. It enlarges the halo and the marker, and it
    // blocks the sync from the progress parameter.
    var dragging by remember { mutableStateOf(false) }
    // Seeded with progress on first composition; later values arrive through the effect below. The
    // thumb and the marker are drawn from this value, never straight from progress.
    var dragProgress by remember { mutableFloatStateOf(progress) }
    // Copies the external progress into the local value only while no drag is active, so progress
    // updates arriving mid-drag don't pull the thumb away from the finger. When a drag ends, the
    // latest external value is picked up again.
    LaunchedEffect(progress, dragging) {
        if (!dragging) dragProgress = progress
    }

    // Maps a horizontal position on the track to a progress value in percent.
    fun valueFromX(x: Float): Float =
        (x / sliderWidthPx.coerceAtLeast(1f) * 100f).coerceIn(0f, 100f)

    // The box is 34dp tall and as wide as the caller's modifier allows. Its measured width feeds
    // valueFromX and the marker offset.
    Box(
        modifier = modifier
            .height(34.dp)
            .onSizeChanged { sliderWidthPx = it.width.toFloat().coerceAtLeast(1f) }
            .pointerInput(onSeek) {
                // Drag and tap use separate pointerInput blocks, so each detector runs
                // independently. Both are keyed on onSeek, so passing a new callback restarts them
                // and they stop calling a stale lambda.
                detectDragGestures(
                    onDragStart = { offset ->
                        dragging = true
                        dragProgress = valueFromX(offset.x)
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        dragProgress = valueFromX(change.position.x)
                    },
                    onDragEnd = {
                        dragging = false
                        onSeek(dragProgress)
                    },
                    onDragCancel = {
                        dragging = false
                        dragProgress = progress
                    }
                )
            }
            .pointerInput(onSeek) {
                // A tap seeks right away without touching dragging or dragProgress. On a 300px
                // track, a tap at x = 150 sends 50, and valueFromX clamps a position beyond either
                // end to 0 or 100. The thumb then moves only once the caller passes the new
                // progress back.
                detectTapGestures { offset ->
                    onSeek(valueFromX(offset.x))
                }
            },
        contentAlignment = Alignment.CenterStart
    ) {
        // The canvas is 42dp tall, inside a 34dp box. The extra height leaves vertical room for
        // the drag halo, which reaches 9dp + 9dp = 18dp from the center line.
        Canvas(Modifier.fillMaxWidth().height(42.dp)) {
            // Vertical center of the canvas, where the track, the fill and the thumb are all
            // drawn.
            val centerY = size.height / 2f
            // One 8dp stroke width, shared by the background track and the filled part so they
            // overlap exactly.
            val trackHeight = 8.dp.toPx()
            // A 9dp radius gives an 18dp thumb, taller than the 8dp track, so it stands out above
            // it.
            val thumbRadius = 9.dp.toPx()
            // The thumb position is linear in percent. With a 300px width and 25% progress, the
            // thumb sits at x = 75.
            val thumbX = size.width * (dragProgress / 100f)
            // Background track across the full width, at a faint 0.13 alpha of contentColor. With
            // round caps, each end extends half the stroke, 4dp, past its endpoint.
            drawLine(
                color = contentColor.copy(alpha = 0.13f),
                start = Offset(0f, centerY),
                end = Offset(size.width, centerY),
                strokeWidth = trackHeight,
                cap = StrokeCap.Round
            )
            // The filled part is drawn after the full-width background track, so it paints over it
            // from 0 up to the thumb.
            drawLine(
                color = trackColor.copy(alpha = 0.9f),
                start = Offset(0f, centerY),
                end = Offset(thumbX, centerY),
                strokeWidth = trackHeight,
                cap = StrokeCap.Round
            )
            // Halo around the thumb, larger while dragging
            drawCircle(
                color = trackColor.copy(alpha = if (dragging) 0.18f else 0.1f),
                radius = thumbRadius + (if (dragging) 9.dp else 5.dp).toPx(),
                center = Offset(thumbX, centerY)
            )
            // The white fill is drawn after the halo and before the outline. This keeps the halo
            // behind the thumb and the ring on top of it.
            drawCircle(
                color = Color.White,
                radius = thumbRadius,
                center = Offset(thumbX, centerY)
            )
            // The 1.5dp outline is drawn with the same radius as the fill, so the ring sits on the
            // thumb's edge.
            drawCircle(
                color = trackColor.copy(alpha = 0.76f),
                radius = thumbRadius,
                center = Offset(thumbX, centerY),
                style = Stroke(width = 1.5.dp.toPx())
            )
        }
        // The horizontal position comes from sliderWidthPx and dragProgress, so the marker follows
        // the same percent-to-pixel mapping as the canvas thumb.
        Box(
            modifier = Modifier
                .offset {
                    // Centers a 46dp-wide marker over the thumb, kept inside the track bounds
                    with(density) {
                        val halfMarkerWidth = 23.dp.toPx()
                        val markerWidth = 46.dp.toPx()
                        // The marker is centered on the thumb, then clamped to [0, width - 46dp].
                        // For example, at density 1 with a 300px width, progress 0 gives -23,
                        // clamped to 0. Progress 50 gives 127. Progress 100 gives 277, clamped to
                        // 254. The upper bound has a floor of 0, so a track narrower than 46dp
                        // does not produce an inverted range for coerceIn.
                        val x = (sliderWidthPx * (dragProgress / 100f) - halfMarkerWidth)
                            .coerceIn(0f, (sliderWidthPx - markerWidth).coerceAtLeast(0f))
                        // Raised 4dp above the box's center-start alignment.
                        IntOffset(x.roundToInt(), (-4).dp.roundToPx())
                    }
                }
                .size(if (dragging) 22.dp else 18.dp)
                .clip(CircleShape)
        )
    }
}

/**
 * Two-segment switch between SCROLL and PAGE. A click always calls onModeChange with that
 * segment's mode, even if it is already selected. Ignoring a repeat is left to the caller.
 */
@Composable
internal fun ReadingModeSegmentedControl(
    mode: ReadingMode,
    contentColor: Color,
    trackColor: Color,
    modifier: Modifier = Modifier,
    onModeChange: (ReadingMode) -> Unit
) {
    // The outer radius of 19dp is half the 38dp height, which makes the ends fully rounded.
    Row(
        modifier = modifier
            .height(38.dp)
            .clip(RoundedCornerShape(19.dp))
            .background(contentColor.copy(alpha = 0.08f))
            .padding(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The two segments have equal weights, so they split the width evenly. A segment counts as
        // selected only when mode equals its own constant.
        ReadingModeSegment(
            label = "滚动",
            selected = mode == ReadingMode.SCROLL,
            contentColor = contentColor,
            trackColor = trackColor,
            modifier = Modifier.weight(1f),
            onClick = { onModeChange(ReadingMode.SCROLL) }
        )
        ReadingModeSegment(
            label = "翻页",
            selected = mode == ReadingMode.PAGE,
            contentColor = contentColor,
            trackColor = trackColor,
            modifier = Modifier.weight(1f),
            onClick = { onModeChange(ReadingMode.PAGE) }
        )
    }
}
/**
 * A labeled value with minus and plus buttons. It does no range checks itself: the caller supplies
 * displayText and the canDecrease and canIncrease flags. A disabled button ignores taps, so
 * onDecrease and onIncrease run only while their flag is true.
 */
@Composable
internal fun ReaderTypographyStepper(
    label: String,
    displayText: String,
    canDecrease: Boolean,
    canIncrease: Boolean,
    contentColor: Color,
    secondaryColor: Color,
    trackColor: Color,
    modifier: Modifier = Modifier,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit
) {
    // Uses the same 38dp pill shape and tint as the reading-mode control, so the two line up when
    // placed side by side.
    Row(
        modifier = modifier
            .height(38.dp)
            .clip(RoundedCornerShape(19.dp))
            .background(contentColor.copy(alpha = 0.08f))
            .padding(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A weight of 0.82 against 1 for the value text gives the label slightly less width than
        // the value. The icon buttons keep their own fixed size.
        Text(
            text = label,
            color = secondaryColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(0.82f)
        )
        // The accessibility description is built from the label, so each stepper announces which
        // setting it changes.
        StepperIconButton(Icons.Default.Remove, "减少${label}", canDecrease, contentColor, trackColor, onDecrease)
        // The current value sits between the two buttons, in full contentColor and SemiBold, so it
        // reads stronger than the label in secondaryColor.
        Text(
            text = displayText,
            color = contentColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f)
        )
        // Mirror of the minus button; canIncrease decides whether it responds and how bright it
        // looks.
        StepperIconButton(Icons.Default.Add, "增加${label}", canIncrease, contentColor, trackColor, onIncrease)
    }
}

/**
 * Static segment used by ReadingModeSegmentedControl. Unlike the animated segment in
 * ReaderMenuAutoReadButton.kt, its colors switch instantly and the default ripple is kept.
 */
@Composable
private fun ReadingModeSegment(
    label: String,
    selected: Boolean,
    contentColor: Color,
    trackColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Clipped before background and clickable, so the highlight and the touch ripple both follow
    // the 16dp rounded shape.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) trackColor.copy(alpha = 0.16f) else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Selected text uses the full contentColor and SemiBold. Unselected text drops to 0.72
        // alpha and Medium weight, over a transparent background.
        Text(
            text = label,
            color = if (selected) contentColor else contentColor.copy(alpha = 0.72f),
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
        )
    }
}

/**
 * Builds a two-layer frame: an outer 16dp shell, a 3dp gap, then an inner 14dp surface. The inner
 * radius is 2dp smaller so the inner corners stay concentric with the outer ones. Selection
 * changes the alpha of both layers.
 */
private fun Modifier.readerMenuItemVisual(
    contentColor: Color,
    trackColor: Color,
    selected: Boolean
): Modifier {
    // fillMaxSize comes after the caller's modifier, so the frame takes all the space the caller
    // allows, and callers must bound its size. Selected gives a shell of contentColor at 0.075
    // alpha and an inner surface of trackColor at 0.24. Unselected gives a shell at 0.13 and a
    // surface at 0.18, both from trackColor. The last padding, 5dp across and 4dp down, keeps
    // content off the inner corners.
    return this
        .fillMaxSize()
        .clip(RoundedCornerShape(16.dp))
        .background(if (selected) contentColor.copy(alpha = 0.075f) else trackColor.copy(alpha = 0.13f))
        .padding(3.dp)
        .clip(RoundedCornerShape(14.dp))
        .background(if (selected) trackColor.copy(alpha = 0.24f) else trackColor.copy(alpha = 0.18f))
        .padding(horizontal = 5.dp, vertical = 4.dp)
}

/**
 * A framed icon-plus-label button. iconColor defaults to contentColor and tints both the icon and
 * the label, so a caller can recolor the whole item with one argument.
 */
@Composable
private fun ReaderMenuItemCompact(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    contentColor: Color,
    trackColor: Color,
    iconColor: Color = contentColor,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // clickable is chained after the frame modifier, so its ripple is drawn inside the inner 14dp
    // clip rather than over the outer shell.
    Box(
        modifier = modifier
            .readerMenuItemVisual(contentColor, trackColor, selected)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Icon and label sit 6dp apart and are centered as a group inside the frame.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The icon is 17dp, a little larger than the 12.5sp label, and shares its color.
            Icon(icon, contentDescription = label, tint = iconColor, modifier = Modifier.size(17.dp))
            // Kept on one line without wrapping, so a long label cannot push the compact item
            // taller than its fixed frame.
            Text(
                text = label,
                color = iconColor,
                fontSize = 12.5.sp,
                maxLines = 1,
                softWrap = false,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
    }
}

// A round +/- button of the typography stepper: dimmed and not clickable when disabled.
@Composable
private fun StepperIconButton(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    contentColor: Color,
    trackColor: Color,
    onClick: () -> Unit
) {
    // A 32dp circle. When disabled, the fill drops from 0.12 to 0.04 alpha, and clickable with
    // enabled = false ignores taps, so the callback cannot fire.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(trackColor.copy(alpha = if (enabled) 0.12f else 0.04f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon dims to 0.3 alpha when disabled, while its contentDescription still names the
        // action.
        Icon(icon, contentDescription = contentDescription, tint = contentColor.copy(alpha = if (enabled) 1f else 0.3f), modifier = Modifier.size(16.dp))
    }
}

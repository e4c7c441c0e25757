/*
 * Draws the on-page auto-read controls and a reading-progress overlay, all driven by an
 * AutoReadController. AutoReadFloatingControls renders nothing unless the controller is active.
 * Its pill button flips the controller's settings-expanded flag, which animates
 * AutoReadSettingsPanel in or out. The panel keeps a local speed for display, passes slider values
 * through AutoReadController.sanitizeSpeed before updateSpeed, and hands the stop tap to the
 * caller's onStop. AutoReadScanOverlay separately shades the page above the controller's
 * scanProgress fraction and marks that edge with an arrow.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stacks the optional settings panel above a small toggle pill, pinned to the bottom centre and
 * lifted by bottomOffset plus an 18dp margin. Whether the panel is open comes from
 * controller.isSettingsExpanded, so the controller owns that state and this function only reads it
 * and calls toggleSettings.
 */
@Composable
fun AutoReadFloatingControls(
    controller: AutoReadController,
    color: Color,
    isDark: Boolean,
    bottomOffset: Dp,
    onStop: () -> Unit
) {
    // Returning here, before any remember call, means nothing is composed while inactive; the
    // interaction source below is created again when the controls reappear.
    if (!controller.isActive) return
    val panelColor = if (isDark) Color(0xFF1C1C1E) else Color.White
    // Despite its name, this colour is the accent for the arrow icon, the speed readout and the
    // slider's filled track, passed down as valueColor.
    val panelBorder = Color(if (isDark) 0xFFE74C3C else 0xFF111111)
    // The collapsed pill stays mostly see-through at 46% alpha, while the open panel is drawn at
    // 96%.
    val panelBackground = panelColor.copy(alpha = 0.46f)
    val panelLine = (if (isDark) Color.White else Color.Black).copy(alpha = if (isDark) 0.10f else 0.08f)
    val mutedText = color.copy(alpha = 0.85f)
    val collapsed = !controller.isSettingsExpanded
    // Paired with indication = null below so the pill responds to taps without a ripple.
    val interaction = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 18.dp, end = 18.dp, bottom = 18.dp + bottomOffset),
        contentAlignment = Alignment.BottomCenter
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The slide offset is a third of the panel's own height, so it rises a short way as it
            // fades in rather than from off-screen.
            AnimatedVisibility(
                visible = !collapsed,
                enter = fadeIn() + slideInVertically(initialOffsetY = { it / 3 }),
                exit = fadeOut() + slideOutVertically(targetOffsetY = { it / 3 })
            ) {
                AutoReadSettingsPanel(
                    controller = controller,
                    backgroundColor = panelColor,
                    titleColor = color,
                    valueColor = panelBorder,
                    onStop = onStop
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(panelBackground)
                    .border(0.5.dp, panelLine, RoundedCornerShape(18.dp))
                    .clickable(
                        interactionSource = interaction,
                        indication = null
                    ) { controller.toggleSettings() }
                    .padding(horizontal = 11.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A play arrow marks the closed state and a down arrow marks the open one.
                Icon(
                    imageVector = if (collapsed) Icons.Filled.PlayArrow else Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = panelBorder.copy(alpha = 0.88f)
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    text = "自动阅读设置",
                    color = mutedText,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Shows the current speed to one decimal, a slider to change it, and a stop button that only calls
 * onStop; the panel itself never deactivates the controller.
 */
@Composable
private fun AutoReadSettingsPanel(
    controller: AutoReadController,
    backgroundColor: Color,
    titleColor: Color,
    valueColor: Color,
    onStop: () -> Unit
) {
    // Keyed on controller.speed, so a different value read from the controller on recomposition
    // replaces this local state; between such changes the label and slider follow the local value
    // at once.
    val displaySpeed = remember(controller.speed) { mutableFloatStateOf(controller.speed) }
    Column(
        modifier = Modifier
            .width(300.dp)
            .shadow(16.dp, RoundedCornerShape(22.dp))
            .clip(RoundedCornerShape(22.dp))
            .background(backgroundColor.copy(alpha = 0.96f))
            .border(0.5.dp, titleColor.copy(alpha = 0.10f), RoundedCornerShape(22.dp))
            .padding(horizontal = 18.dp, vertical = 16.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "自动阅读速度",
                modifier = Modifier.weight(1f),
                color = titleColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            // Formats with the default locale, for example 12.34 becomes "12.3".
            Text(
                text = "%.1f".format(displaySpeed.floatValue),
                color = valueColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.height(14.dp))
        // Sanitizing first ensures the label and the value sent to updateSpeed are the same
        // number, even if the slider produced one sanitizeSpeed would change.
        AutoReadSpeedSlider(
            value = displaySpeed.floatValue,
            onValueChange = {
                displaySpeed.floatValue = AutoReadController.sanitizeSpeed(it)
                controller.updateSpeed(displaySpeed.floatValue)
            },
            trackColor = titleColor,
            activeColor = valueColor
        )
        Spacer(Modifier.height(14.dp))
        val stopInteraction = remember { MutableInteractionSource() }
        // The stop row has no ripple either; what stopping does is left to the onStop callback.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFFE74C3C))
                .clickable(interactionSource = stopInteraction, indication = null, onClick = onStop)
                .padding(vertical = 11.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Stop, contentDescription = null, modifier = Modifier.size(17.dp), tint = Color.White)
            Spacer(Modifier.width(6.dp))
            Text(
                text = "停止自动阅读",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Custom Canvas slider covering speeds 2 to 30. A tap or drag at x is mapped to a speed, and the
 * drawing maps value back to a thumb position, with both directions using the same 12dp inset at
 * each end.
 */
@Composable
private fun AutoReadSpeedSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    trackColor: Color,
    activeColor: Color
) {
    val minSpeed = 2f
    val maxSpeed = 30f
    // Starts at 1 rather than 0 so valueFromX never divides by zero before the first measure;
    // onSizeChanged keeps it at least 1 afterwards.
    val widthPx = remember { mutableFloatStateOf(1f) }
    val density = LocalDensity.current
    val padding = with(density) { 12.dp.toPx() }
    val trackHeight = with(density) { 9.dp.toPx() }
    val thumbRadius = with(density) { 8.dp.toPx() }
    val ringWidth = with(density) { 1.5.dp.toPx() }

    // Maps a touch x position on the track to a speed in [minSpeed, maxSpeed].
    fun valueFromX(x: Float): Float {
        val usable = (widthPx.floatValue - padding * 2f).coerceAtLeast(1f)
        // Example: a 300px canvas with a 12px inset gives 276px usable; a touch at x=150 gives
        // (150-12)/276 = 0.5, so speed 2 + 28*0.5 = 16. Touches beyond either inset clamp to 2 or
        // 30.
        val fraction = ((x - padding) / usable).coerceIn(0f, 1f)
        return minSpeed + (maxSpeed - minSpeed) * fraction
    }

    Column {
        Canvas(
            Modifier
                .height(34.dp)
                .fillMaxWidth()
                .onSizeChanged { widthPx.floatValue = it.width.toFloat().coerceAtLeast(1f) }
                .pointerInput(widthPx.floatValue) {
                    // A tap jumps straight to the tapped position instead of stepping.
                    detectTapGestures { offset -> onValueChange(valueFromX(offset.x)) }
                }
                .pointerInput(widthPx.floatValue) {
                    // Uses the absolute pointer position, not the drag delta, so the thumb tracks
                    // the finger; consuming the change keeps enclosing gesture handlers from also
                    // acting on the drag.
                    detectDragGestures { change, _ ->
                        change.consume()
                        onValueChange(valueFromX(change.position.x))
                    }
                }
        ) {
            val centerY = size.height / 2f
            val end = size.width - padding
            // Inverse of valueFromX: value 16 gives fraction 0.5, putting the thumb midway between
            // the two insets; out-of-range values pin the thumb to an end.
            val fraction = ((value - minSpeed) / (maxSpeed - minSpeed)).coerceIn(0f, 1f)
            val thumbX = padding + (end - padding) * fraction
            // Draw order matters: faint full track, accent track up to the thumb, soft halo, white
            // disc, then the accent ring on top.
            drawLine(
                color = trackColor.copy(alpha = 0.13f),
                start = Offset(padding, centerY),
                end = Offset(end, centerY),
                strokeWidth = trackHeight,
                cap = StrokeCap.Round
            )
            drawLine(
                color = activeColor.copy(alpha = 0.86f),
                start = Offset(padding, centerY),
                end = Offset(thumbX, centerY),
                strokeWidth = trackHeight,
                cap = StrokeCap.Round
            )
            // A translucent halo 5dp wider than the thumb.
            drawCircle(
                color = activeColor.copy(alpha = 0.12f),
                radius = thumbRadius + 5.dp.toPx(),
                center = Offset(thumbX, centerY)
            )
            drawCircle(Color.White, thumbRadius, Offset(thumbX, centerY))
            drawCircle(
                color = activeColor.copy(alpha = 0.78f),
                radius = thumbRadius,
                center = Offset(thumbX, centerY),
                style = Stroke(width = ringWidth)
            )
        }
        // End labels sit under the slow and fast ends of the track.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("慢", color = trackColor.copy(alpha = 0.42f), fontSize = 10.sp, fontWeight = FontWeight.Medium)
            Text("快", color = trackColor.copy(alpha = 0.42f), fontSize = 10.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * Shades the page from the top down to the scan position and puts an arrow marker at the left edge
 * of that line. A clamped progress of zero or below draws nothing.
 */
@Composable
fun AutoReadScanOverlay(
    controller: AutoReadController,
    isDark: Boolean,
    modifier: Modifier = Modifier
) {
    val progress = controller.scanProgress.coerceIn(0f, 1f)
    if (progress <= 0f) return
    val fillColor = if (isDark) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.07f)
    val scanLineColor = if (isDark) Color.White.copy(alpha = 0.46f) else Color.Black.copy(alpha = 0.44f)
    // One Path is kept across recompositions and reset on every draw, so the marker does not
    // allocate a new path per frame.
    val path = remember { Path() }
    val density = LocalDensity.current
    val iconSize = with(density) { 16.dp.toPx() }
    val iconLeft = with(density) { 6.dp.toPx() }
    val bendRadius = with(density) { 2.2.dp.toPx() }
    val strokeWidth = with(density) { 1.dp.toPx() }
    Canvas(modifier.fillMaxSize()) {
        // Example: on a 2000px-tall canvas with progress 0.25, the shading and the line reach y =
        // 500.
        val scanY = size.height * progress
        drawRect(
            color = fillColor,
            topLeft = Offset.Zero,
            size = Size(size.width, scanY)
        )
        // The 1dp edge line uses the same faint fill colour as the shaded area, while the marker
        // uses the stronger scanLineColor.
        drawLine(
            color = fillColor,
            start = Offset(0f, scanY),
            end = Offset(size.width, scanY),
            strokeWidth = strokeWidth
        )

        // Rounded arrow marker pointing at the scan line.
        val centerY = scanY.coerceIn(iconSize / 2f, size.height - iconSize / 2f)
        // The centre is clamped to half the icon height from each edge, so at progress near 0 or 1
        // the whole marker stays on screen instead of being cut off.
        val half = iconSize / 2f
        val tipX = iconLeft + iconSize * 0.82f
        // Traces a right-pointing triangle, left edge at iconLeft and tip at 82% of the icon width
        // on centerY; each corner is rounded by a quadratic curve of bendRadius.
        path.reset()
        path.moveTo(iconLeft + bendRadius, centerY - half)
        path.quadraticBezierTo(iconLeft, centerY - half, iconLeft, centerY - half + bendRadius)
        path.lineTo(iconLeft, centerY + half - bendRadius)
        path.quadraticBezierTo(iconLeft, centerY + half, iconLeft + bendRadius, centerY + half)
        path.lineTo(tipX - bendRadius, centerY + bendRadius)
        path.quadraticBezierTo(tipX, centerY, tipX - bendRadius, centerY - bendRadius)
        path.close()
        drawPath(path, scanLineColor)
    }
}

/*
 * Full-screen image and video viewers drawn over a chat, driven by MutableStates the caller owns.
 * A non-blank preview URL keeps a viewer up, and writing an empty string closes it. Gestures,
 * saving, position polling and player setup happen in helper functions that receive these same
 * state objects, so a tap, drag or long-press handled there changes what these composables draw.
 * Both viewers share one save sheet; 保存到相册 launches the save in the composition's coroutine scope
 * and reports through the shared operation hint. The video viewer keeps its MediaPlayer in a state
 * holder, so the surface callback, gesture handlers, close path and disposal all reach the same
 * instance.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.media.MediaPlayer
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** The sheet a long-press opens over a preview: 保存到相册 or 取消. */
@Composable
private fun MessagesPreviewSaveSheet(showSaveSheet: MutableState<Boolean>, onSave: () -> Unit) {
    // When hidden, nothing is composed, so neither the backdrop nor the buttons take touches.
    if (!showSaveSheet.value) return
    // Tapping the backdrop closes the sheet without saving.
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable { showSaveSheet.value = false }) {
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.White).padding(8.dp)) {
            // The sheet is hidden before onSave runs, so a slow save does not leave it on screen.
            TextButton(onClick = { showSaveSheet.value = false; onSave() }, modifier = Modifier.fillMaxWidth()) { Text("保存到相册") }
            TextButton(onClick = { showSaveSheet.value = false }, modifier = Modifier.fillMaxWidth(), content = messagesMediaCancelLabel)
        }
    }
}

/**
 * The full-screen image: a tap or a downward drag closes it, a long-press offers to save it to
 * the gallery.
 */
@Composable
internal fun MessagesImagePreview(previewImageUrl: MutableState<String>, operationHint: MutableState<String>) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Vertical drag distance in pixels. The drag detector writes it, and the image's offset reads
    // it.
    val dragOffsetY = remember { mutableStateOf(0f) }
    // Shared by the tap and drag detectors. It starts at 1 each time the preview enters
    // composition.
    val previewScale = remember { mutableStateOf(1f) }
    val showSaveSheet = remember { mutableStateOf(false) }
    // Back clears the URL. The chat screen composes this preview only while that URL is non-blank,
    // so clearing it closes the viewer.
    BackHandler { previewImageUrl.value = "" }
    // Both pointerInput blocks are keyed on Unit, so their detectors start once and are never
    // restarted by recomposition. They read and write the MutableStates directly, so they always
    // see current values.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) { detectPreviewTapGestures(showSaveSheet, previewScale, previewImageUrl) }
            .pointerInput(Unit) { detectPreviewDragGestures(dragOffsetY, previewScale, previewImageUrl) }
    ) {
        // The offset lambda reads dragOffsetY during placement, so a drag moves the picture
        // without recomposing the image.
        AsyncImage(
            model = previewImageUrl.value,
            contentDescription = "图片",
            modifier = Modifier.fillMaxSize().offset { IntOffset(0, dragOffsetY.value.roundToInt()) }
        )
        // 关闭 clears the URL, just as Back does.
        TextButton(
            onClick = { previewImageUrl.value = "" },
            modifier = Modifier.align(Alignment.TopEnd),
            content = `ComposableSingletons$MessagesChatMainScreenKt`.closeLabel
        )
        // The sheet is drawn last inside the Box, so it sits above the image.
        MessagesPreviewSaveSheet(showSaveSheet) {
            coroutineScope.launch { saveMediaAndShowResult(context, previewImageUrl, operationHint) }
        }
    }
}

/**
 * The full-screen video, played from its downloaded file on a surface: a tap shows the controls or
 * pauses and resumes, a downward drag closes it, a long-press offers to save it to the gallery.
 */
@Composable
internal fun MessagesVideoPreview(previewVideoUrl: MutableState<String>, operationHint: MutableState<String>) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // This holder is handed to the surface callback, the gesture handlers, closeVideoPreview and
    // the dispose effect, so all of them reach one player.
    val mediaPlayerRef = remember { mutableStateOf<MediaPlayer?>(null) }
    // Width over height, 16:9 until the callback supplies another value. At full width on a 360 dp
    // screen, 16:9 gives a frame about 202.5 dp tall.
    val videoAspectRatio = remember { mutableStateOf(16f / 9f) }
    val videoLoading = remember { mutableStateOf(true) }
    // Milliseconds held as Int, like videoPositionMs. Both are widened to Long only for
    // formatting.
    val videoDurationMs = remember { mutableStateOf(0) }
    val videoPlaying = remember { mutableStateOf(false) }
    val videoCompleted = remember { mutableStateOf(false) }
    val showControls = remember { mutableStateOf(true) }
    val showSaveSheet = remember { mutableStateOf(false) }
    val dragOffsetY = remember { mutableStateOf(0f) }
    val videoPositionMs = remember { mutableStateOf(0) }
    // Keyed on the URL, so a different video gets a fresh callback built on the same state
    // holders.
    val callback = remember(previewVideoUrl.value) {
        MessagesChatVideoSurfaceCallback(
            mediaPlayerRef, context, previewVideoUrl, videoAspectRatio, videoLoading,
            videoDurationMs, videoPlaying, videoCompleted, showControls
        )
    }
    // Keyed on Unit, so this runs only when the preview leaves composition. Release errors are
    // swallowed, and the holder is cleared so nothing later reaches a released player.
    DisposableEffect(Unit) {
        onDispose {
            runCatching { mediaPlayerRef.value?.release() }
            mediaPlayerRef.value = null
        }
    }
    // Restarts whenever playback starts or stops, so polling of videoPositionMs follows the
    // playing flag.
    LaunchedEffect(videoPlaying.value) { pollVideoPosition(mediaPlayerRef, videoPlaying, videoPositionMs) }
    // Restarts on any change to either flag, so a fresh show or a pause starts the hiding logic
    // over.
    LaunchedEffect(showControls.value, videoPlaying.value) { autoHideControls(showControls, videoPlaying) }
    // Back goes through closeVideoPreview with the player as well as the URL, unlike the image
    // preview, which only clears the URL.
    BackHandler { closeVideoPreview(mediaPlayerRef, previewVideoUrl) }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) { handleVideoPointerInput(showSaveSheet, mediaPlayerRef, videoCompleted, videoLoading, showControls, videoPlaying) }
            .pointerInput(Unit) { handlePreviewDrag(dragOffsetY, mediaPlayerRef, previewVideoUrl) }
    ) {
        // The factory runs once per view, so the callback is added when the SurfaceView is
        // created. The frame keeps full width and takes its height from videoAspectRatio.
        AndroidView(
            factory = { SurfaceView(it).apply { holder.addCallback(callback) } },
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .aspectRatio(videoAspectRatio.value)
                .offset { IntOffset(0, dragOffsetY.value.roundToInt()) }
        )
        if (videoLoading.value) Text("视频加载中…", color = Color.White, modifier = Modifier.align(Alignment.Center))
        if (showControls.value) {
            // Position and duration are formatted by formatMessagesDurationMs, and the line shows
            // and hides with the controls.
            Text(
                "${formatMessagesDurationMs(videoPositionMs.value.toLong())} / ${formatMessagesDurationMs(videoDurationMs.value.toLong())}",
                color = Color.White,
                modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp)
            )
        }
        TextButton(
            onClick = { closeVideoPreview(mediaPlayerRef, previewVideoUrl) },
            modifier = Modifier.align(Alignment.TopEnd),
            content = `ComposableSingletons$MessagesChatMainScreenKt`.closeLabel
        )
        MessagesPreviewSaveSheet(showSaveSheet) {
            // Video saving goes through handlePreviewSave rather than the image's save function,
            // and also reports through operationHint.
            coroutineScope.launch { handlePreviewSave(context, previewVideoUrl, operationHint) }
        }
    }
}

/*
 * Runs a QR code scanner screen that reads codes from the back camera or from an album image and
 * routes recognised codes to a user profile or group preview. Camera frames flow from CameraX
 * through a single-thread analyzer into an ML Kit barcode scanner, and each non-blank result
 * reaches handleQrContent, which asks ImQrCodeRoutes.parseContent for a route. Album images take a
 * second path through decodeQrContentFromImage into the same handler. The screen state
 * cameraStopped is shared with the preview as its enabled flag and with the frame overlay as its
 * scan-line switch, so one recognised route halts analysis and animation together. ScanRoute wires
 * the navigation callbacks.
 */
package com.example.hutaoappv1.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.hutaoappv1.im.ImQrCodeRoutes
import com.example.hutaoappv1.ui.theme.TextSecondary
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Owns all scan state and layers four pieces in one Box: the camera preview or a dark fill, a
 * dimmed mask with a clear scan window and hint text, a top bar with back and title, and the album
 * button at the bottom.
 */
@Composable
fun ScanPlaceholderScreen(
    onBack: () -> Unit,
    onOpenUserProfile: (String) -> Unit = {},
    onOpenGroupPreview: (String, String) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True only while an album image is decoded; it shows the spinner, hides the scan line and
    // keeps the album button from opening a second picker.
    var isDecoding by remember { mutableStateOf(false) }
    // Read from the system at first composition; it uses plain remember, so it is checked again
    // whenever the screen is recreated.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Saved across recreation, so the permission dialog is launched by this screen at most once
    // per saved state even if the user denies it.
    var permissionRequested by rememberSaveable { mutableStateOf(false) }
    // Set once a code maps to a route; it is passed to the preview as the inverse of enabled, so
    // frames are dropped until it is cleared again.
    var cameraStopped by remember { mutableStateOf(false) }
    var hintText by remember { mutableStateOf("将二维码放入框内自动识别，也可从相册导入二维码图片") }
    // Holds the content and time of the last routed code, and handleQrContent uses it to drop
    // repeats.
    var lastScanned by rememberSaveable { mutableStateOf("") }
    var lastScanTime by rememberSaveable { mutableStateOf(0L) }
    // Holds the last camera error shown, so an identical repeated error does not rewrite the hint.
    var lastError by rememberSaveable { mutableStateOf("") }

    // Restores the scanner to its initial state before another attempt
    fun resetScanState() {
        cameraStopped = false
        // Clearing the last scanned content and time lets the very same code be accepted again at
        // once.
        lastScanned = ""
        lastScanTime = 0L
        lastError = ""
        hintText = "将二维码放入框内自动识别，也可从相册导入二维码图片"
    }

    // Receives the result of the runtime permission dialog; a grant flips hasCameraPermission,
    // which swaps the dark fill for the live preview.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasCameraPermission = granted
        // On denial the hint directs the user to the album path, which works without the camera.
        if (!granted) {
            cameraStopped = false
            hintText = "未开启相机权限，可从相册导入二维码图片"
        }
    }

    // Keyed on both flags, so it re-runs after the launch sets permissionRequested, but the guard
    // then stops a second dialog.
    LaunchedEffect(hasCameraPermission, permissionRequested) {
        if (!hasCameraPermission && !permissionRequested) {
            permissionRequested = true
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Shared sink for camera and album results: blank content and repeats are rejected, and only a
    // recognised route stops the camera and schedules navigation.
    fun handleQrContent(raw: String) {
        val content = raw.trim()
        if (content.isBlank()) {
            hintText = "未识别到有效二维码内容"
            return
        }
        // Example: a code routed at 10 000 ms and read again at 11 500 ms gives 1 500 < 1 800 and
        // is ignored, while a read at 12 000 ms (2 000) passes on to parsing.
        val now = System.currentTimeMillis()
        // Ignore the same code when it is read again within a short interval
        if (content == lastScanned && now - lastScanTime < 1800) {
            hintText = "重复识别到同一二维码，已自动忽略"
            return
        }
        // Parsing runs on the trimmed content, the same form the camera analyzer re-parses to
        // decide whether to keep scanning.
        when (val parsed = ImQrCodeRoutes.parseContent(content)) {
            is ImQrCodeRoutes.ParsedRoute.FriendAdd -> {
                // Stopping the camera first keeps further frames from producing a second
                // navigation during the delay.
                cameraStopped = true
                lastScanned = content
                lastScanTime = now
                hintText = "识别成功，正在打开个人主页..."
                scope.launch {
                    // The short pause lets the success hint appear before the navigation callback
                    // runs; the coroutine lives in the composition's scope.
                    delay(350)
                    onOpenUserProfile(parsed.uid)
                }
            }
            is ImQrCodeRoutes.ParsedRoute.GroupJoin -> {
                cameraStopped = true
                lastScanned = content
                lastScanTime = now
                hintText = "识别成功，正在打开群主页..."
                scope.launch {
                    delay(350)
                    onOpenGroupPreview(parsed.groupId, parsed.qrcodeHash)
                }
            }
            // An unroutable code only updates the hint and leaves cameraStopped and lastScanned
            // unchanged, so scanning goes on.
            null -> {
                hintText = "未识别到有效二维码内容"
            }
        }
    }

    // Runs the system content picker; a cancelled pick returns a null uri and is ignored.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // isDecoding brackets the decode call so the spinner and disabled picker cover exactly
            // that work.
            isDecoding = true
            val content = decodeQrContentFromImage(context, uri)
            isDecoding = false
            if (content.isNullOrBlank()) {
                hintText = "相册图片未识别到二维码"
                return@launch
            }
            // A non-blank result goes through the same rules as a camera result, including the
            // duplicate check and routing.
            handleQrContent(content)
        }
    }

    val overlayColor = Color(0x99000000)

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The preview is composed only with permission; without it a near-black box keeps the mask
        // readable.
        if (hasCameraPermission) {
            CameraQrScannerPreview(
                modifier = Modifier.fillMaxSize(),
                enabled = !cameraStopped,
                onResult = { raw ->
                    handleQrContent(raw)
                },
                onError = { error ->
                    if (!cameraStopped && error != lastError) {
                        lastError = error
                        hintText = error
                    }
                }
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF080A0E))
            )
        }

        // Sizes the scan window from the available space. Example: maxWidth 360 dp and maxHeight
        // 800 dp give frameSize min(304, 320) = 304 dp, side bands of 28 dp and a top band of 176
        // dp.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val panelMaxWidth = 320.dp
            val frameSize = (maxWidth - 56.dp).coerceAtMost(panelMaxWidth)
            // Clamped at zero because a narrow width would make maxWidth minus frameSize negative.
            val framePadding = ((maxWidth - frameSize) / 2).coerceAtLeast(0.dp)
            val topPadding = maxHeight * 0.22f

            // Dimmed area around the transparent scan window
            Column(modifier = Modifier.fillMaxSize()) {
                // The mask is built from four dimmed bands around a window that has no background,
                // so the preview shows through only inside the frame.
                Box(modifier = Modifier.fillMaxWidth().height(topPadding).background(overlayColor))
                Row(modifier = Modifier.fillMaxWidth().height(frameSize)) {
                    Box(modifier = Modifier.width(framePadding).fillMaxHeight().background(overlayColor))
                    Box(modifier = Modifier.size(frameSize)) {
                        // The scan line runs only while the camera is live, analysis is enabled
                        // and no album decode is in progress.
                        ScanFrameOverlay(
                            modifier = Modifier.fillMaxSize(),
                            showScanLine = hasCameraPermission && !cameraStopped && !isDecoding
                        )
                        if (isDecoding) {
                            CircularProgressIndicator(
                                modifier = Modifier.align(Alignment.Center),
                                color = Color.White,
                                strokeWidth = 2.5.dp
                            )
                        } else if (!hasCameraPermission) {
                            Column(
                                modifier = Modifier.align(Alignment.Center).padding(horizontal = 24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.QrCodeScanner,
                                    contentDescription = null,
                                    modifier = Modifier.size(64.dp),
                                    tint = Color.White.copy(alpha = 0.7f)
                                )
                                Spacer(modifier = Modifier.height(16.dp))
                                Text(
                                    text = "未开启相机权限",
                                    color = Color.White.copy(alpha = 0.9f),
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                    }
                    Box(modifier = Modifier.width(framePadding).fillMaxHeight().background(overlayColor))
                }
                // weight(1f) lets the bottom band take whatever height remains below the window.
                Box(modifier = Modifier.fillMaxWidth().weight(1f).background(overlayColor))
            }

            // The hint sits 18 dp below the window; with the example above that is 176 + 304 + 18
            // = 498 dp from the top.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = topPadding + frameSize + 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = hintText,
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                    modifier = Modifier.padding(horizontal = 40.dp)
                )
            }
        }

        // The top bar keeps clear of the status bar; the title is centred in the full width while
        // the back button stays at the start.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 6.dp, vertical = 6.dp)
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    tint = Color.White
                )
            }
            Text(
                text = "扫一扫",
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // The album button floats above the navigation bar at the bottom centre of the screen.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 46.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                modifier = Modifier
                    .size(62.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.15f))
                    .border(1.dp, Color.White.copy(alpha = 0.25f), CircleShape)
                    .clickable {
                        // Resetting before opening the picker re-enables the camera and clears the
                        // duplicate record, even when a decode in progress blocks the picker.
                        resetScanState()
                        if (!isDecoding) {
                            imagePickerLauncher.launch("image/*")
                        }
                    },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.Filled.Image,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "相册",
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Draws the scan window: a faint rounded outline, eight short bars forming four corner brackets,
 * and while showScanLine is true a line with a glow band sweeping top to bottom.
 */
@Composable
private fun ScanFrameOverlay(modifier: Modifier = Modifier, showScanLine: Boolean) {
    val infiniteTransition = rememberInfiniteTransition(label = "scan_line")
    // Progress goes from 0 to 1 linearly over 2 600 ms and restarts at the top, giving a one-way
    // sweep.
    val lineProgress by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "scan_line_progress"
    )

    val primaryColor = Color(0xFF57E09D)
    val scanLineColor = Color(0xFF57E09D)
    val scanLineGlowColor = Color(0xFF57E09D).copy(alpha = 0.35f)
    val scanLineFadeColor = Color(0xFF57E09D).copy(alpha = 0.18f)
    // The window height in pixels is kept from onSizeChanged because the line offsets are computed
    // in whole pixels.
    var frameWpx by remember { mutableStateOf(0) }
    var frameHpx by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    val cornerLength = with(density) { 28.dp.toPx() }
    val strokeWidthPx = with(density) { 3.5.dp.toPx() }
    val cornerRadius = with(density) { 4.dp.toPx() }
    // cornerRadius is in pixels, so it is tripled and turned back into dp, giving a 12 dp clip
    // that matches the 12 dp outline radius drawn below.
    val frameShape = RoundedCornerShape(with(density) { (cornerRadius * 3).toDp() })

    Box(
        modifier = modifier
            .onSizeChanged { size ->
                frameWpx = size.width
                frameHpx = size.height
            }
            .clip(frameShape)
            .drawBehind {
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.12f),
                    cornerRadius = CornerRadius(cornerRadius * 3, cornerRadius * 3),
                    style = Stroke(width = 1.dp.toPx())
                )
                // Each corner draws a horizontal bar and a vertical bar, both cornerLength long
                // and strokeWidthPx thick, anchored to that corner's edges via size.width and
                // size.height.
                drawRoundRect(
                    color = primaryColor,
                    topLeft = Offset(0f, 0f),
                    size = Size(cornerLength, strokeWidthPx),
                    cornerRadius = CornerRadius(cornerRadius, cornerRadius)
                )
                drawRoundRect(
                    color = primaryColor,
                    topLeft = Offset(0f, 0f),
                    size = Size(strokeWidthPx, cornerLength),
                    cornerRadius = CornerRadius(cornerRadius, cornerRadius)
                )
                drawRoundRect(
                    color = primaryColor,
                    topLeft = Offset(size.width - cornerLength, 0f),
                    size = Size(cornerLength, strokeWidthPx),
                    cornerRadius = CornerRadius(cornerRadius, cornerRadius)
                )
                drawRoundRect(
                    color = primaryColor,
                    topLeft = Offset(size.width - strokeWidthPx, 0f),
                    size = Size(strokeWidthPx, cornerLength),
                    cornerRadius = CornerRadius(cornerRadius, cornerRadius)
                )
                drawRoundRect(
                    color = primaryColor,
                    topLeft = Offset(0f, size.height - strokeWidthPx),
                    size = Size(cornerLength, strokeWidthPx),
                    cornerRadius = CornerRadius(cornerRadius, cornerRadius)
                )
                drawRoundRect(
                    color = primaryColor,
                    topLeft = Offset(0f, size.height - cornerLength),
                    size = Size(strokeWidthPx, cornerLength),
                    cornerRadius = CornerRadius(cornerRadius, cornerRadius)
                )
                drawRoundRect(
                    color = primaryColor,
                    topLeft = Offset(size.width - cornerLength, size.height - strokeWidthPx),
                    size = Size(cornerLength, strokeWidthPx),
                    cornerRadius = CornerRadius(cornerRadius, cornerRadius)
                )
                drawRoundRect(
                    color = primaryColor,
                    topLeft = Offset(size.width - strokeWidthPx, size.height - cornerLength),
                    size = Size(strokeWidthPx, cornerLength),
                    cornerRadius = CornerRadius(cornerRadius, cornerRadius)
                )
            }
    ) {
        // Skipped until the first size callback, since a zero height would pin the line at the
        // top.
        if (showScanLine && frameHpx > 0) {
            val trailLengthPx = with(density) { 48.dp.toPx() }
            val lineThicknessPx = with(density) { 3.dp.toPx() }
            // The line stops one thickness above the bottom so it stays inside. Example: height
            // 900 px at density 3 gives travel 900 − 9 = 891 px; progress 0.5 gives lineY 445.
            val travelPx = (frameHpx - lineThicknessPx)
            val lineY = (travelPx * lineProgress).toInt()
            // The 48 dp glow band is centred on the line: with 144 px of trail, 445 − 72 = 373 px
            // is its top.
            val trailTop = lineY - trailLengthPx.toInt() / 2

            // The glow uses a vertical fade from transparent through the glow colour and back, so
            // it has no hard edges above or below the line.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp)
                    .offset { IntOffset(0, trailTop) }
                    .height(48.dp)
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                scanLineFadeColor,
                                scanLineGlowColor,
                                scanLineFadeColor,
                                Color.Transparent
                            )
                        )
                    )
            )
            // The 3 dp height matches lineThicknessPx, keeping the travel limit consistent with
            // the drawn line.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp)
                    .offset { IntOffset(0, lineY) }
                    .height(3.dp)
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                Color.Transparent,
                                scanLineColor,
                                Color(0xFF7AFFC6),
                                scanLineColor,
                                Color.Transparent
                            )
                        ),
                        shape = RoundedCornerShape(2.dp)
                    )
            )
        }
    }
}

/**
 * Binds a back-camera preview and a QR-only image analysis to the lifecycle and reports decoded
 * text through onResult and errors through onError; frames are analysed only while enabled is
 * true.
 */
@Composable
private fun CameraQrScannerPreview(
    modifier: Modifier = Modifier,
    enabled: Boolean,
    onResult: (String) -> Unit,
    onError: (String) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The PreviewView is created once and handed to AndroidView, and its surface provider is
    // attached each time the camera is bound.
    val previewView = remember {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    // A single thread runs every analyzer call in order; it is shut down only when this composable
    // leaves, so it outlives the rebinding that follows a change of enabled.
    val analyzerExecutor = remember { Executors.newSingleThreadExecutor() }

    DisposableEffect(Unit) {
        onDispose {
            analyzerExecutor.shutdown()
        }
    }

    // Keyed on enabled because the analyzer captures its value; toggling it disposes this binding
    // and builds a new one with fresh flags and a new scanner client.
    DisposableEffect(context, lifecycleOwner, enabled) {
        // The provider arrives as a future, and the listener below runs on the main executor once
        // it is ready.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        val barcodeScanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build()
        )
        // doneFlag makes sure at most one recognised result is delivered per binding, even if several
        // in-flight frames decode the same code; busyFlag keeps frames from piling up behind a
        // slow scanner.
        val doneFlag = AtomicBoolean(false)
        val busyFlag = AtomicBoolean(false)
        cameraProviderFuture.addListener({
            // If the provider cannot be obtained nothing is bound and no error is reported.
            val cameraProvider = runCatching { cameraProviderFuture.get() }.getOrNull() ?: return@addListener
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }
            // KEEP_ONLY_LATEST makes CameraX discard older frames while the analyzer still holds
            // one, so a slow decode never builds a queue.
            val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            // Every frame that is not handed to the scanner is closed at once, since an unclosed
            // ImageProxy stops CameraX from delivering new frames.
            imageAnalysis.setAnalyzer(analyzerExecutor) { imageProxy ->
                if (!enabled || doneFlag.get()) {
                    imageProxy.close()
                    return@setAnalyzer
                }
                val mediaImage = imageProxy.image
                // Only one frame is handed to the scanner at a time
                if (mediaImage == null || !busyFlag.compareAndSet(false, true)) {
                    imageProxy.close()
                    return@setAnalyzer
                }
                // Passing the frame's rotation lets the scanner read codes whatever the sensor
                // orientation.
                val inputImage = InputImage.fromMediaImage(
                    mediaImage,
                    imageProxy.imageInfo.rotationDegrees
                )
                // Decoding is asynchronous, so the frame must stay open until the complete
                // listener runs.
                barcodeScanner.process(inputImage)
                    .addOnSuccessListener { barcodes ->
                        val qrRaw = barcodes.firstOrNull { it.format == Barcode.FORMAT_QR_CODE }?.rawValue.orEmpty()
                        // compareAndSet lets only one non-blank decode through at a time; a code
                        // that matches no route frees the flag so scanning continues.
                        if (qrRaw.isNotBlank() && doneFlag.compareAndSet(false, true)) {
                            onResult(qrRaw)
                            // Re-parsing here mirrors the handler's null branch: an unroutable
                            // code frees doneFlag so later frames are still analysed.
                            if (ImQrCodeRoutes.parseContent(qrRaw.trim()) == null) {
                                doneFlag.set(false)
                            }
                        }
                    }
                    .addOnFailureListener { error ->
                        if (!doneFlag.get()) {
                            onError(error.message ?: "扫码识别失败")
                        }
                    }
                    .addOnCompleteListener {
                        // Runs after success or failure, so the busy flag is always released and
                        // the frame always closed.
                        busyFlag.set(false)
                        imageProxy.close()
                    }
            }

            // Unbinding first clears any earlier use cases before binding; a bind failure is
            // passed to onError as a hint.
            runCatching {
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    imageAnalysis
                )
            }.onFailure { error ->
                onError(error.message ?: "相机启动失败")
            }
        }, ContextCompat.getMainExecutor(context))

        // Runs when the keys change and when the composable leaves, closing this binding's scanner
        // and unbinding the camera before any new binding is made.
        onDispose {
            barcodeScanner.close()
            runCatching { cameraProviderFuture.get().unbindAll() }
        }
    }

    AndroidView(factory = { previewView }, modifier = modifier)
}

/**
 * Shows the given title with a fixed suffix, centred on a white background.
 */
@Composable
private fun PlaceholderScreen(title: String) {
    Box(modifier = Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
        Text("$title 页面开发中...", color = TextSecondary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

/** The QR scan screen; a recognised code opens the user profile or the group preview. */
data object ScanRoute : com.example.hutaoappv1.AppRoute {
    /**
     * Both targets call pop before push, so the scan route is popped before the profile or group
     * preview is pushed.
     */
    @Composable
    override fun Content(nav: com.example.hutaoappv1.AppNavigator) = ScanPlaceholderScreen(
        onBack = { nav.pop() },
        onOpenUserProfile = { nav.pop(); nav.push(com.example.hutaoappv1.UserProfileRoute(it)) },
        onOpenGroupPreview = { groupId, hash -> nav.pop(); nav.push(com.example.hutaoappv1.GroupPreviewRoute(groupId, hash)) }
    )
}

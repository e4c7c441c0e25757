/*
 * Draws a full-screen modal update prompt from an AppUpdateUiState and reports taps through two
 * callbacks; it keeps no state of its own apart from the body scroll position. AppUpdateDialog
 * stacks a gradient header, a round badge that overlaps the header's lower edge, and a column with
 * title, version chip, scrollable notes, download status and buttons. The download state picks the
 * primary button's label and whether it is enabled, and it also drives what
 * DownloadProgressSection shows. Whether the user may postpone decides if the secondary action
 * appears and if back presses do anything.
 */
package com.example.hutaoappv1.update

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Brand gradient pair, shared by the header, the badge, the enabled button and the version chip.
 */
private val BrandGradientStart = Color(0xFF6D5BFF)
private val BrandGradientEnd = Color(0xFF8E7CFF)
private val DialogSurface = Color(0xFFFFFFFF)
private val TitleColor = Color(0xFF1A1B2E)
private val BodyColor = Color(0xFF5B6072)
private val SubtleColor = Color(0xFF8A8FA3)
private val TrackColor = Color(0xFFE9EAF2)
private val ErrorColor = Color(0xFFE5484D)

/**
 * The header height and badge size together set the badge's vertical offset, so change them
 * together.
 */
private val HeaderHeight = 120.dp
private val BadgeSize = 64.dp

@Composable
fun AppUpdateDialog(
    state: AppUpdateUiState,
    onUpdateClick: () -> Unit,
    onPostponeClick: () -> Unit
) {
    // With no version info the function returns before anything is composed, so no overlay is
    // drawn and no BackHandler is registered.
    val versionInfo = state.versionInfo ?: return
    val canPostpone = state.canPostpone

    // The handler is always enabled, so it takes every back press while the dialog is shown; when
    // postponing is not allowed the press is swallowed and the dialog cannot be dismissed with
    // back.
    BackHandler(enabled = true) {
        if (canPostpone) {
            onPostponeClick()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC1A1B2E))
            .clickable(enabled = false) { },
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            shape = RoundedCornerShape(24.dp),
            color = DialogSurface,
            shadowElevation = 16.dp
        ) {
            Box {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    UpdateHeader()
                    Column(
                        modifier = Modifier.padding(horizontal = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The badge hangs BadgeSize / 2 = 32dp below the header, so this 44dp
                        // spacer leaves about 12dp between the badge and the title.
                        Spacer(modifier = Modifier.height(44.dp))

                        Text(
                            text = versionInfo.popupTitle.ifBlank { "发现新版本" },
                            color = TitleColor,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )

                        // The chip is shown only when a version name exists, and the "v" prefix is
                        // added here.
                        if (versionInfo.targetVersionName.isNotBlank()) {
                            Spacer(modifier = Modifier.height(12.dp))
                            VersionChip("v${versionInfo.targetVersionName}")
                        }

                        Spacer(modifier = Modifier.height(16.dp))

                        // When the server gives no content, the fallback wording depends on
                        // isForceUpdate.
                        val bodyText = versionInfo.popupContent.ifBlank {
                            if (versionInfo.isForceUpdate) "当前版本过低，请升级后继续使用。"
                            else "我们带来了新的功能与体验优化，建议立即更新。"
                        }
                        // Long release notes scroll inside a box capped at 220dp, so the buttons
                        // stay on screen; the guide text scrolls along with them.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 220.dp)
                                .verticalScroll(rememberScrollState()),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = bodyText,
                                color = BodyColor,
                                fontSize = 14.sp,
                                lineHeight = 22.sp
                            )

                            // The guide needs both the flag and non-blank text; either alone hides
                            // it.
                            if (versionInfo.showGuide && versionInfo.guideText.isNotBlank()) {
                                Spacer(modifier = Modifier.height(10.dp))
                                Text(
                                    text = versionInfo.guideText,
                                    color = SubtleColor,
                                    fontSize = 12.sp,
                                    lineHeight = 18.sp
                                )
                            }
                        }

                        DownloadProgressSection(state = state)

                        Spacer(modifier = Modifier.height(24.dp))

                        // While downloading, both the primary button and the postpone text are
                        // disabled, so neither callback can fire mid-download.
                        val isDownloading = state.downloadState == UpdateDownloadState.DOWNLOADING
                        // Every state except DOWNLOADING leaves the button enabled, and all of
                        // them call the same onUpdateClick; only the label differs, e.g. FAILED
                        // offers a retry label and IDLE uses the server's button text or a
                        // default.
                        val primaryText = when (state.downloadState) {
                            UpdateDownloadState.DOWNLOADING -> "下载中 ${state.downloadProgress}%"
                            UpdateDownloadState.DOWNLOADED -> "重新打开安装界面"
                            UpdateDownloadState.FAILED -> "重新下载"
                            UpdateDownloadState.IDLE -> versionInfo.updateButtonText.ifBlank { "立即更新" }
                        }
                        GradientButton(
                            text = primaryText,
                            enabled = !isDownloading,
                            onClick = onUpdateClick
                        )

                        // The postpone action is left out entirely when postponing isn't allowed,
                        // and a larger bottom spacer keeps the card's bottom padding similar.
                        if (canPostpone) {
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = versionInfo.laterButtonText.ifBlank { "稍后再说" },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .clickable(
                                        enabled = !isDownloading,
                                        onClick = onPostponeClick
                                    )
                                    .padding(vertical = 12.dp),
                                color = SubtleColor,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center
                            )

                            Spacer(modifier = Modifier.height(10.dp))
                        } else {
                            Spacer(modifier = Modifier.height(24.dp))
                        }
                    }
                }

                // Badge sits centred on the lower edge of the header
                UpdateBadge(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = HeaderHeight - (BadgeSize / 2))
                )
            }
        }
    }
}

@Composable
private fun UpdateHeader() {
    // Only the top corners are rounded, matching the 24dp corners of the enclosing Surface, so the
    // header's flat bottom meets the body.
    val shape = RoundedCornerShape(
        topStart = 24.dp,
        topEnd = 24.dp,
        bottomEnd = 0.dp,
        bottomStart = 0.dp
    )
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(HeaderHeight)
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(BrandGradientStart, BrandGradientEnd)
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The decorative circles are pushed partly outside the header by negative or outward
        // offsets; the header's clip trims whatever falls outside it.
        Box(
            modifier = Modifier
                .size(140.dp)
                .offset(x = (-30).dp, y = (-60).dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.1f))
        )
        Box(
            modifier = Modifier
                .size(90.dp)
                .align(Alignment.TopEnd)
                .offset(x = 24.dp, y = (-20).dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.12f))
        )
    }
}

@Composable
private fun UpdateBadge(modifier: Modifier = Modifier) {
    // A white 64dp ring around a 52dp gradient disc leaves a 6dp white border that separates the
    // badge from the header behind it.
    Box(
        modifier = modifier
            .size(BadgeSize)
            .clip(CircleShape)
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(BrandGradientStart, BrandGradientEnd)
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Rounded.RocketLaunch,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = Color.White
            )
        }
    }
}

@Composable
private fun VersionChip(text: String) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(BrandGradientStart.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) {
        Text(
            text = text,
            color = BrandGradientStart,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun DownloadProgressSection(state: AppUpdateUiState) {
    // In IDLE only an error message may appear, e.g. after a failed attempt that reset to idle,
    // and the section then returns with no progress bar.
    if (state.downloadState == UpdateDownloadState.IDLE) {
        if (state.errorMessage != null) {
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = state.errorMessage,
                color = ErrorColor,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
        return
    }

    // The section is not idle from here on, so this gap is always present above the bar and status
    // text.
    Spacer(modifier = Modifier.height(20.dp))

    // FAILED gets no bar, only the error text below; DOWNLOADED keeps the bar at its last
    // progress.
    if (state.downloadState == UpdateDownloadState.DOWNLOADING || state.downloadState == UpdateDownloadState.DOWNLOADED) {
        // Progress is clamped before scaling, so 42 becomes 0.42 and out-of-range values such as
        // 150 or -5 become 1.0 or 0.0.
        LinearProgressIndicator(
            progress = { state.downloadProgress.coerceIn(0, 100) / 100f },
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(50)),
            color = BrandGradientStart,
            trackColor = TrackColor
        )
        Spacer(modifier = Modifier.height(10.dp))
    }

    val text = when (state.downloadState) {
        UpdateDownloadState.DOWNLOADING -> {
            val downloadedText = formatUpdateFileSize(state.downloadedBytes)
            val totalText = formatUpdateFileSize(state.totalBytes)
            // Byte counts are shown only when both formatted sizes are non-blank; otherwise only
            // the percentage appears.
            if (downloadedText.isNotBlank() && totalText.isNotBlank()) {
                "下载中 ${state.downloadProgress}%  ·  $downloadedText / $totalText"
            } else {
                "下载中 ${state.downloadProgress}%"
            }
        }
        UpdateDownloadState.DOWNLOADED -> "下载完成，正在打开安装界面"
        // A failure falls back to a generic retry message when the state carries no error text.
        UpdateDownloadState.FAILED -> state.errorMessage ?: "下载失败，请重试"
        // The IDLE branch can't be reached after the early return, but the when expression must
        // cover every state.
        UpdateDownloadState.IDLE -> ""
    }

    // With non-blank text in every state that reaches here, this check only matters if a branch
    // yields blank text.
    if (text.isNotBlank()) {
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = if (state.downloadState == UpdateDownloadState.FAILED) ErrorColor else SubtleColor,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun GradientButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // When disabled, the button keeps its shape but switches to a fixed lighter gradient and its
    // click handler is turned off.
    val backgroundBrush = if (enabled) {
        Brush.linearGradient(listOf(BrandGradientStart, BrandGradientEnd))
    } else {
        Brush.linearGradient(listOf(Color(0xFFBDB6FF), Color(0xFFCFC8FF)))
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(backgroundBrush)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

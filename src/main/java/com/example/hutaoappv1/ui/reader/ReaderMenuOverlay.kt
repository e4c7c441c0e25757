/*
 * Draws the reader's menu as a dimmed full-screen layer with a title bar pinned to the top, a
 * progress and action panel pinned to the bottom, and an optional "more actions" bottom sheet.
 * ReaderMenuOverlay reads the theme, titles, chapter availability and reading progress from
 * ReaderViewModel. Navigation, share, listen, feedback and settings go out through its callback
 * parameters, while bookshelf, cache, seek and day/night changes are applied directly to the view
 * model or its config. A tap on the backdrop calls onDismiss, and both bars install empty click
 * handlers so taps inside them stop there instead of closing the menu. The two private RowScope
 * helpers lay out equal-width icon-and-label cells, and one of them animates the swap between day
 * and night.
 */
package com.example.hutaoappv1.ui.reader

import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material.icons.outlined.BookmarkRemove
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.DownloadDone
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.data.model.ReaderTheme

/**
 * 阅读器菜单覆盖层
 * 包含顶部导航栏和底部设置面板，透明背景点击可关闭
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun ReaderMenuOverlay(
    viewModel: ReaderViewModel,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
    onShare: () -> Unit,
    onListen: () -> Unit,
    onFeedback: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenChapterList: () -> Unit,
    onPrevChapter: () -> Unit,
    onNextChapter: () -> Unit,
    topPadding: Dp = 24.dp,
    bottomPadding: Dp = 0.dp
) {
    // The day/night cell below writes config.theme directly rather than going through a callback,
    // so this config object is both read and modified by the overlay.
    val config = viewModel.config
    val theme = config.theme
    val menuBg = theme.menuBg
    val menuText = theme.menuText
    val isNight = theme == ReaderTheme.NIGHT
    val bookTitle = viewModel.bookTitle
    // Before article data is available the title falls back to an empty string, so the top bar
    // then shows the book title followed only by the full-width colon.
    val articleTitle = viewModel.articleData?.articleTitle ?: ""
    val context = LocalContext.current

    // These flags are snapshots taken when the overlay first enters composition; remember has no
    // key, so afterwards they change only through the cell handlers below, not when the view model
    // changes on its own.
    val isCached = remember { mutableStateOf(viewModel.isCurrentArticleCached()) }
    val inBookshelf = remember { mutableStateOf(viewModel.isInBookshelf) }
    val showSheet = remember { mutableStateOf(false) }
    // Read fresh on every recomposition and passed as the bookshelf cell's enabled flag, so that
    // cell cannot be tapped again while this value is true.
    val bookshelfOperating = viewModel.isBookshelfOperating

    // Each clickable below gets its own interaction source and uses indication = null, so taps on
    // the backdrop, the bars and the cells show no ripple.
    val backdropSource = remember { MutableInteractionSource() }
    val topBarSource = remember { MutableInteractionSource() }
    val bottomBarSource = remember { MutableInteractionSource() }

    // 进度条本地状态：拖动过程中用它显示，避免被 viewModel.readingProgress 回流覆盖
    val progressState = remember { mutableFloatStateOf(viewModel.readingProgress) }
    // isSeeking is set by the first onValueChange of a drag or tap and cleared in
    // onValueChangeFinished.
    val isSeeking = remember { mutableStateOf(false) }
    // Example: the view model reports 40 and the user drags to 75; while dragging, the slider
    // shows 75 even if readingProgress moves to 41; on release it calls seekToProgress(75) and
    // switches back to readingProgress.
    val displayProgress = if (isSeeking.value) progressState.floatValue else viewModel.readingProgress

    // 点击空白区域关闭菜单
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.3f))
            .clickable(
                interactionSource = backdropSource,
                indication = null,
                onClick = onDismiss
            )
    ) {
        // 顶部导航栏
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .background(menuBg)
                .padding(top = topPadding)
                .clickable(
                    interactionSource = topBarSource,
                    indication = null,
                    onClick = {}
                )
        ) {
            // Back button, centred title and the two action icons share one row; the title takes
            // all the width left between the icons.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        modifier = Modifier.size(22.dp),
                        tint = menuText
                    )
                }
                // weight(1f) lets the title absorb the leftover width, and with maxLines = 1 and
                // Ellipsis a long book or chapter name is cut off instead of pushing the icons out
                // of the row.
                Text(
                    text = "$bookTitle：$articleTitle",
                    modifier = Modifier.weight(1f),
                    color = menuText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The overlay only forwards the tap; what is shared is left to the caller.
                IconButton(onClick = onShare) {
                    Icon(
                        Icons.Outlined.Share,
                        "分享",
                        modifier = Modifier.size(21.dp),
                        tint = menuText
                    )
                }
                // Only sets the local flag; the sheet itself is composed after the Box, so it is
                // drawn on top of the whole overlay.
                IconButton(onClick = { showSheet.value = true }) {
                    Icon(
                        Icons.Outlined.MoreHoriz,
                        "更多操作",
                        modifier = Modifier.size(21.dp),
                        tint = menuText
                    )
                }
            }
        }

        // 底部设置面板（标签页风格）
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(menuBg)
                .padding(bottom = bottomPadding)
                .clickable(
                    interactionSource = bottomBarSource,
                    indication = null,
                    onClick = {}
                )
                .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 12.dp)
        ) {
            // 进度条（上一章 + 滑块 + 下一章，整体对齐）
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When hasPrevChapter is false the click is disabled and the label is drawn at
                // 0.25 alpha instead of 0.7, so it looks disabled without leaving the layout.
                Text(
                    text = "上一章",
                    modifier = Modifier.clickable(
                        enabled = viewModel.hasPrevChapter,
                        onClick = onPrevChapter
                    ),
                    color = menuText.copy(alpha = if (viewModel.hasPrevChapter) 0.7f else 0.25f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
                // The range is 0 to 100, so progress is treated as a percentage; seekToProgress
                // runs once when the gesture ends, not on every intermediate value.
                Slider(
                    value = displayProgress,
                    onValueChange = { value ->
                        isSeeking.value = true
                        progressState.floatValue = value
                    },
                    onValueChangeFinished = {
                        isSeeking.value = false
                        viewModel.seekToProgress(progressState.floatValue)
                    },
                    valueRange = 0f..100f,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 10.dp),
                    colors = SliderDefaults.colors(
                        thumbColor = menuText.copy(alpha = 0.8f),
                        activeTrackColor = if (theme == ReaderTheme.NIGHT) Color(0xFFE74C3C) else menuText.copy(alpha = 0.6f),
                        inactiveTrackColor = menuText.copy(alpha = 0.15f)
                    )
                )
                // Mirrors the previous-chapter label, gated by hasNextChapter and calling
                // onNextChapter.
                Text(
                    text = "下一章",
                    modifier = Modifier.clickable(
                        enabled = viewModel.hasNextChapter,
                        onClick = onNextChapter
                    ),
                    color = menuText.copy(alpha = if (viewModel.hasNextChapter) 0.7f else 0.25f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // Separates the progress row from the rounded tab container below.
            Spacer(modifier = Modifier.height(20.dp))

            // 标签页容器（两行，每行三项）
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(menuText.copy(alpha = 0.05f))
                    .padding(vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // 第一行：目录 · 日/夜 · 设置
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Forwards to the caller, which is expected to show the chapter list.
                    MenuTabItem(
                        icon = Icons.Outlined.FormatListBulleted,
                        label = "目录",
                        color = menuText,
                        onClick = onOpenChapterList
                    )
                    // From NIGHT a tap sets DEFAULT; from any other theme isNight is false, so a
                    // tap sets NIGHT, and a later tap then goes to DEFAULT, not back to the
                    // earlier theme.
                    DayNightToggleItem(
                        isNight = isNight,
                        color = menuText,
                        onClick = {
                            config.theme = if (isNight) ReaderTheme.DEFAULT else ReaderTheme.NIGHT
                        }
                    )
                    // Opens the full settings through the caller instead of editing config here.
                    MenuTabItem(
                        icon = Icons.Outlined.Tune,
                        label = "设置",
                        color = menuText,
                        onClick = onOpenSettings
                    )
                }

                // 第二行：书架 · 缓存 · 听书
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // The icon and label come from the local inBookshelf flag, not from the view
                    // model, so they change only after the callback below updates that flag.
                    MenuTabItem(
                        icon = if (inBookshelf.value) Icons.Outlined.BookmarkRemove else Icons.Outlined.BookmarkAdd,
                        label = if (inBookshelf.value) "移出书架" else "加书架",
                        color = menuText,
                        enabled = !bookshelfOperating,
                        onClick = {
                            viewModel.toggleBookshelf { success, msg ->
                                if (success) {
                                    // On success the flag is re-read from viewModel.isInBookshelf
                                    // rather than simply negated; on failure it keeps its old
                                    // value.
                                    inBookshelf.value = viewModel.isInBookshelf
                                }
                                // The message from toggleBookshelf is shown whether the operation
                                // succeeded or not.
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                    MenuTabItem(
                        icon = if (isCached.value) Icons.Outlined.DownloadDone else Icons.Outlined.Download,
                        label = if (isCached.value) "已缓存" else "缓存",
                        color = menuText,
                        onClick = {
                            if (isCached.value) {
                                // Removal has no result to check, so the flag is cleared and the
                                // toast shown in every case.
                                viewModel.removeCacheCurrentArticle()
                                isCached.value = false
                                Toast.makeText(context, "已取消缓存", Toast.LENGTH_SHORT).show()
                            } else {
                                // cacheCurrentArticle reports whether it could cache; a false
                                // result leaves the cell in the uncached state and asks the user
                                // to wait for the article to load.
                                val cached = viewModel.cacheCurrentArticle()
                                if (cached) isCached.value = true
                                Toast.makeText(
                                    context,
                                    if (cached) "已缓存本章（永久）" else "请等待文章加载完成",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    )
                    // Starts listening through the caller; this cell has no local state.
                    MenuTabItem(
                        icon = Icons.Outlined.Headphones,
                        label = "听书",
                        color = menuText,
                        onClick = onListen
                    )
                }
            }
        }
    }

    // "更多操作"底部弹窗，包含反馈入口
    if (showSheet.value) {
        // The sheet state is remembered inside the if, so it is dropped when the sheet closes and
        // a new state is created each time the sheet opens.
        ModalBottomSheet(
            onDismissRequest = { showSheet.value = false },
            sheetState = rememberModalBottomSheetState(),
            containerColor = menuBg
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Text(
                    text = "更多操作",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = menuText.copy(alpha = 0.7f),
                    fontSize = 14.sp
                )
                // The sheet flag is cleared before onFeedback runs, so the sheet is already
                // closing when the caller takes over.
                TextButton(
                    onClick = {
                        showSheet.value = false
                        onFeedback()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        "反馈该章节",
                        color = menuText,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * 标签页图标项
 */
@Composable
private fun RowScope.MenuTabItem(
    icon: ImageVector,
    label: String,
    color: Color,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // A disabled cell has its click turned off and its icon and label drawn at 0.4 alpha.
    val alpha = if (enabled) 1f else 0.4f
    val interactionSource = remember { MutableInteractionSource() }
    // weight(1f) comes from the RowScope receiver and gives each cell an equal share of the row,
    // so three cells each take a third of the width.
    Column(
        modifier = Modifier
            .weight(1f)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
            .padding(horizontal = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label also serves as the icon's content description.
        Icon(icon, label, modifier = Modifier.size(22.dp), tint = color.copy(alpha = alpha))
        Spacer(modifier = Modifier.height(4.dp))
        Text(label, color = color.copy(alpha = alpha), fontSize = 11.sp)
    }
}

/**
 * 日/夜切换标签项 — crossfade 动画
 */
@Composable
private fun RowScope.DayNightToggleItem(
    isNight: Boolean,
    color: Color,
    onClick: () -> Unit
) {
    // Unlike MenuTabItem this cell has no enabled parameter, so its click is always active.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .weight(1f)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon shows the mode a tap switches to: in night mode it shows the sun and "日间". The
        // new icon fades in while growing from 0.7 scale as the old one fades out while shrinking.
        AnimatedContent(
            targetState = isNight,
            transitionSpec = {
                (fadeIn() + scaleIn(initialScale = 0.7f)).togetherWith(
                    fadeOut() + scaleOut(targetScale = 0.7f)
                )
            },
            label = "day_night_icon"
        ) { night ->
            Icon(
                imageVector = if (night) Icons.Outlined.WbSunny else Icons.Outlined.Bedtime,
                contentDescription = if (night) "日间" else "夜间",
                modifier = Modifier.size(22.dp),
                tint = color
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        // The label is animated separately with a plain fade; both AnimatedContent blocks are
        // keyed on the same isNight, so icon and text change together.
        AnimatedContent(
            targetState = isNight,
            transitionSpec = {
                fadeIn().togetherWith(fadeOut())
            },
            label = "day_night_label"
        ) { night ->
            Text(if (night) "日间" else "夜间", color = color, fontSize = 11.sp)
        }
    }
}

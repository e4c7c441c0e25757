/*
 * Draws the reader's tap-to-show menu: a dimmed full-screen layer with a top bar for title, share,
 * bookshelf and more actions, and a rounded bottom panel for chapter navigation, progress seeking,
 * reading mode and feature tabs. It reads state from ReaderViewModel and its config, writes
 * display choices straight into that config, and hands navigation and feature actions to the
 * caller's lambdas. Remembered local flags copy view-model values and are refreshed by
 * LaunchedEffect blocks keyed on those values, or by toggleBookshelf callbacks. The more-actions
 * sheet, layout diagnostic sheet and bookshelf group sheet are emitted after the main Box, each
 * only while its own flag is set.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.data.model.ReaderTheme
import kotlinx.coroutines.delay

/**
 * topPadding pushes the top bar's contents down inside its background. bottomPadding is added
 * under the bottom panel and the more-actions sheet, lifts the bookshelf prompt and is passed on
 * to both secondary sheets.
 */
@Composable
fun ReaderMenuOverlay(
        viewModel: ReaderViewModel,
        onBack: () -> Unit,
        onDismiss: () -> Unit,
        onShare: () -> Unit,
        onListen: () -> Unit,
        onComment: () -> Unit,
        onFeedback: () -> Unit,
        onAutoRead: () -> Unit,
        onOpenSettings: () -> Unit,
        onOpenChapterList: () -> Unit,
        onPrevChapter: () -> Unit,
        onNextChapter: () -> Unit,
        topPadding: Dp = 24.dp,
        bottomPadding: Dp = 0.dp
) {
    // The same config object is read for colors here and mutated later by the reading-mode and
    // day/night controls, so those changes show up on the next recomposition without any callback.
    val config = viewModel.config
    val theme = config.theme
    // With a custom background, the "white" color mode counts as the dark menu style
    val isNight =
            if (config.useCustomBg) config.customBgColorMode == "white"
            else theme == ReaderTheme.NIGHT
    // Picks the background in priority order: dark night color, then white for a custom
    // background, then the theme's own menu color. For example, useCustomBg with mode "black"
    // gives isNight false, so the menu is white with 0xFF1A1A1A text.
    val menuBg =
            if (isNight) Color(0xFF1C1C1E)
            else if (config.useCustomBg) Color.White
            else theme.menuBg
    val menuText =
            if (isNight) Color(0xFFF2F2F7)
            else if (config.useCustomBg) Color(0xFF1A1A1A)
            else theme.menuText
    val bookTitle = viewModel.bookTitle
    // A null articleData gives an empty title, which the top bar replaces with its placeholder
    // text.
    val articleTitle = viewModel.articleData?.articleTitle ?: ""
    val context = LocalContext.current
    // remember captures these view-model values only on first composition; the effects below and
    // the toggle callbacks keep them current afterwards.
    var isCached by remember { mutableStateOf(viewModel.isCurrentArticleCached) }
    var isInBookshelf by remember { mutableStateOf(viewModel.isInBookshelf) }
    // Visibility flags for the more-actions sheet, the bookshelf group sheet, the post-add prompt
    // and the layout diagnostic sheet; they live only as long as this overlay stays in
    // composition.
    var showMoreMenu by remember { mutableStateOf(false) }
    var showGroupSheet by remember { mutableStateOf(false) }
    var showShelfJoinPrompt by remember { mutableStateOf(false) }
    var showLayoutDiagnostic by remember { mutableStateOf(false) }
    // Re-read on every recomposition; while true it disables both bookshelf toggles and swaps the
    // top-bar icon for a spinner.
    val bookshelfOperating = viewModel.isBookshelfOperating
    val secondaryText = menuText.copy(alpha = 0.48f)

    // Keyed on the view-model value, so a bookshelf change made elsewhere still reaches the local
    // copy that drives the icon and the menu label.
    LaunchedEffect(viewModel.isInBookshelf) { isInBookshelf = viewModel.isInBookshelf }
    // Keyed on the article id so that moving to another chapter re-reads the cache state instead
    // of keeping the previous chapter's label.
    LaunchedEffect(viewModel.articleData?.articleId) { isCached = viewModel.isCurrentArticleCached }
    // The "added to bookshelf" prompt hides itself after five seconds
    LaunchedEffect(showShelfJoinPrompt) {
        // Changing the flag restarts this effect, so hiding the prompt early cancels the pending
        // delay and the restarted run does nothing.
        if (showShelfJoinPrompt) {
            delay(5000L)
            showShelfJoinPrompt = false
        }
    }

    // Tapping the dim area outside the bars calls onDismiss without a ripple. Both bars carry
    // empty clickables so taps on them are consumed and never reach this handler.
    Box(
            modifier =
                    Modifier.fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.3f))
                            .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                            ) { onDismiss() }
    ) {
        // Top bar
        Column(
                modifier =
                        Modifier.fillMaxWidth()
                                .align(Alignment.TopCenter)
                                .background(menuBg)
                                .padding(top = topPadding)
                                .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null
                                ) {}
        ) {
            Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    Icon(
                            Icons.AutoMirrored.Outlined.ArrowBack,
                            contentDescription = "返回",
                            tint = menuText
                    )
                }
                // weight(1f) gives the titles whatever width the icon buttons leave, so long
                // titles are cut to one line with an ellipsis.
                Column(
                        modifier = Modifier.weight(1f).padding(end = 4.dp),
                        horizontalAlignment = Alignment.Start
                ) {
                    // Shows the cleaned chapter title, falling back to a fixed label when the
                    // cleaned result is blank.
                    Text(
                            text = cleanChapterTitle(articleTitle).ifBlank { "当前章节" },
                            color = menuText,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                            text = bookTitle.ifBlank { "未知书籍" },
                            color = secondaryText,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                    )
                }
                IconButton(onClick = onShare) {
                    Icon(Icons.Outlined.Share, contentDescription = "分享", tint = menuText)
                }
                // adding is captured before the call so the callback knows which way the toggle
                // went. The prompt appears only when this was an add and the view model then
                // reports the book on the shelf. A failure shows a toast, but the local flag is
                // still refreshed from the view model either way.
                IconButton(
                        onClick = {
                            val adding = !isInBookshelf
                            viewModel.toggleBookshelf { ok, message ->
                                if (!ok) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                val inShelf = viewModel.isInBookshelf
                                isInBookshelf = inShelf
                                if (adding && inShelf) showShelfJoinPrompt = true
                            }
                        },
                        enabled = !bookshelfOperating
                ) {
                    // While an operation is running the spinner replaces the bookmark icon and the
                    // button is disabled, which blocks a second toggle.
                    if (bookshelfOperating) {
                        CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = menuText,
                                strokeWidth = 2.dp
                        )
                    } else {
                        Icon(
                                if (isInBookshelf) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                                contentDescription = if (isInBookshelf) "已在书架" else "加入书架",
                                tint = menuText
                        )
                    }
                }
                IconButton(onClick = { showMoreMenu = true }) {
                    Icon(Icons.Outlined.MoreVert, contentDescription = "更多", tint = menuText)
                }
            }
        }

        // Placed bottomPadding plus 226 dp above the bottom edge. The lambda given here closes the
        // prompt and opens the group sheet, so the two never show together from this path.
        if (showShelfJoinPrompt) {
            ShelfJoinPrompt(
                    menuText,
                    isNight,
                    {
                        showShelfJoinPrompt = false
                        showGroupSheet = true
                    },
                    Modifier.align(Alignment.BottomCenter)
                            .padding(start = 20.dp, end = 20.dp, bottom = bottomPadding + 226.dp)
            )
        }

        // Bottom panel
        Column(
                modifier =
                        Modifier.fillMaxWidth()
                                .align(Alignment.BottomCenter)
                                .shadow(
                                        elevation = 18.dp,
                                        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                                        clip = false
                                )
                                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                                .background(menuBg)
                                .border(
                                        width = 0.6.dp,
                                        color = menuText.copy(alpha = 0.1f),
                                        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
                                )
                                .padding(bottom = bottomPadding)
                                .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null
                                ) {}
                                .padding(start = 18.dp, top = 10.dp, end = 18.dp, bottom = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The accent is red on the dark style and otherwise equals the menu text color; it is
            // passed to the slider, the mode control and the auto-read button.
            val accentColor = if (isNight) Color(0xFFE74C3C) else menuText
            Box(
                    modifier =
                            Modifier.width(38.dp)
                                    .height(5.dp)
                                    .clip(CircleShape)
                                    .background(menuText.copy(alpha = 0.18f))
            )
            Spacer(modifier = Modifier.height(15.dp))

            // sliderValue holds the thumb position during a drag. The effect copies the view-model
            // progress in only while no drag is active, and because isDragging is a key it also
            // resyncs as soon as a drag ends.
            var sliderValue by remember { mutableFloatStateOf(viewModel.readingProgress) }
            var isDragging by remember { mutableStateOf(false) }
            LaunchedEffect(viewModel.readingProgress, isDragging) {
                if (!isDragging) sliderValue = viewModel.readingProgress
            }

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                ChapterNavButton(
                        "上一章",
                        viewModel.hasPrevChapter,
                        viewModel.isNavigatingChapter,
                        menuText,
                        0.26f,
                        onPrevChapter
                )
                // During a drag the slider shows the local value so that view-model updates cannot
                // jump the thumb; otherwise it shows the view-model progress directly. On release
                // the final value is stored, dragging is cleared and only then is seekToProgress
                // called, so seeking happens once per drag rather than on each move.
                ReaderProgressSlider(
                        if (isDragging) sliderValue else viewModel.readingProgress,
                        isDragging,
                        viewModel.isSeekingProgress,
                        menuText,
                        accentColor,
                        Modifier.weight(1f).padding(horizontal = 10.dp),
                        { value ->
                            isDragging = true
                            sliderValue = value
                        }
                ) { value ->
                    sliderValue = value
                    isDragging = false
                    viewModel.seekToProgress(value)
                }
                // toInt truncates, so a progress of 42.9 is shown as "42%". The displayed number
                // follows the same drag-or-model choice as the slider.
                Text(
                        text = "${(if (isDragging) sliderValue else viewModel.readingProgress).toInt()}%",
                        modifier = Modifier.width(38.dp),
                        color = menuText.copy(alpha = 0.64f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                )
                ChapterNavButton(
                        "下一章",
                        viewModel.hasNextChapter,
                        viewModel.isNavigatingChapter,
                        menuText,
                        0.26f,
                        onNextChapter
                )
            }

            Spacer(modifier = Modifier.height(14.dp))

            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
            ) {
                // Picking a mode writes it straight into config.readingMode; no view-model method
                // or callback is involved.
                ReadingModeSegmentedControl(
                        config.readingMode,
                        menuText,
                        accentColor,
                        Modifier.weight(1f)
                ) { mode -> config.readingMode = mode }
                AutoReadButton(menuText, accentColor) { onAutoRead() }
            }

            Spacer(modifier = Modifier.height(14.dp))

            Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
            ) {
                // Each tab receives the row's scope as its first argument and maps one icon and
                // label to one caller action.
                MenuTabItem(this, Icons.Outlined.FormatListBulleted, "目录", menuText, onClick = onOpenChapterList)
                MenuTabItem(this, Icons.Outlined.Headphones, "听书", menuText, onClick = onListen)
                MenuTabItem(this, Icons.Outlined.ChatBubbleOutline, "评论", menuText, onClick = onComment)
                // Recomputed with the same rule as isNight, from the config at this point in
                // composition.
                val isNightNow =
                        if (config.useCustomBg) config.customBgColorMode == "white"
                        else config.theme == ReaderTheme.NIGHT
                // With a custom background the toggle flips the color mode between "white" and
                // "black". Otherwise NIGHT becomes DEFAULT and any other theme becomes NIGHT, so
                // leaving night mode always lands on DEFAULT rather than the theme used before.
                DayNightToggleItem(isNightNow, menuText) {
                    if (config.useCustomBg) config.customBgColorMode = if (isNightNow) "black" else "white"
                    else config.theme = if (isNightNow) ReaderTheme.DEFAULT else ReaderTheme.NIGHT
                }
                MenuTabItem(this, Icons.Outlined.Tune, "设置", menuText, onClick = onOpenSettings)
            }
        }
    }

    // The more-actions layer has its own dim area that closes only this sheet, and the sheet's
    // empty clickable stops taps inside it from closing it.
    if (showMoreMenu) {
        Box(
                modifier =
                        Modifier.fillMaxSize()
                                .background(Color.Black.copy(alpha = 0.28f))
                                .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null
                                ) { showMoreMenu = false }
        ) {
            Column(
                    modifier =
                            Modifier.fillMaxWidth()
                                    .align(Alignment.BottomCenter)
                                    .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                                    .background(menuBg)
                                    .padding(bottom = bottomPadding)
                                    .clickable(
                                            interactionSource = remember { MutableInteractionSource() },
                                            indication = null
                                    ) {}
                                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                Box(
                        modifier =
                                Modifier.align(Alignment.CenterHorizontally)
                                        .width(36.dp)
                                        .height(4.dp)
                                        .clip(CircleShape)
                                        .background(menuText.copy(alpha = 0.18f))
                )
                Spacer(modifier = Modifier.height(14.dp))
                Text(
                        text = "更多操作",
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = menuText.copy(alpha = 0.7f),
                        fontSize = 14.sp
                )
                // Unlike the top-bar button, this path closes the menu right away without waiting
                // for the result and never shows the join prompt. The label reads the local flag,
                // which the callback refreshes.
                TextButton(
                        onClick = {
                            if (!bookshelfOperating) {
                                viewModel.toggleBookshelf { ok, message ->
                                    if (!ok) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                    isInBookshelf = viewModel.isInBookshelf
                                }
                                showMoreMenu = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !bookshelfOperating
                ) {
                    Text(text = if (isInBookshelf) "移出书架" else "加入书架", color = menuText)
                }
                // cacheCurrentArticle returns the flag that drives this label; the menu closes
                // before the result is stored.
                TextButton(
                        onClick = {
                            showMoreMenu = false
                            isCached = viewModel.cacheCurrentArticle()
                        },
                        modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = if (isCached) "已缓存本章" else "缓存本章", color = menuText)
                }
                // Closes the sheet first and then hands off to the caller's feedback action.
                TextButton(
                        onClick = {
                            showMoreMenu = false
                            onFeedback()
                        },
                        modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = "问题反馈", color = menuText)
                }
                // Swaps the more-actions sheet for the layout diagnostic sheet; the two flags are
                // never set together by this code.
                TextButton(
                        onClick = {
                            showMoreMenu = false
                            showLayoutDiagnostic = true
                        },
                        modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = "排版诊断", color = menuText)
                }
            }
        }
    }

    // The diagnostic sheet receives the live config, a lambda that clears its flag, and the bottom
    // inset.
    if (showLayoutDiagnostic) {
        ReaderLayoutDiagnosticSheet(config, { showLayoutDiagnostic = false }, bottomPadding)
    }

    // The group sheet's result callback ignores its first argument and only shows the message as a
    // short toast; closing it clears the flag.
    if (showGroupSheet) {
        ReaderBookshelfGroupSheet(
                viewModel,
                { showGroupSheet = false },
                { _, message -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() },
                bottomPadding
        )
    }
}

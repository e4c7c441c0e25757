/*
 * Composables shared by the reading screens: a lifecycle hook that runs the load and pause, resume
 * and leave callbacks, the loading or error state for an empty screen, and a lazily scrolled
 * chapter with title, indented paragraphs and an optional footer. They hold no reader state of
 * their own; every action is a callback or a config value supplied by the caller.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.hutaoappv1.data.model.ReaderConfig

/*
 * The parts the ReadingScreen of reader v1, v2 and v3 share; each passes its own view model's members.
 */

/**
 * Loads once per [bookId], [articleId] and [content] ([onLoad]), and ties the trackers and the saved
 * position to the screen's lifecycle: [onPause] / [onResume], and [onLeave] when the screen goes.
 */
@Composable
internal fun ReaderScreenEffects(
    bookId: Int,
    articleId: Int,
    content: String?,
    onLoad: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onLeave: () -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // onLoad runs on first composition and again whenever any of the three keys changes, so a new
    // article id or a different content string triggers a fresh load, while recomposition with
    // identical keys does not.
    LaunchedEffect(bookId, articleId, content) { onLoad() }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> onPause()
                Lifecycle.Event.ON_RESUME -> onResume()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed before onLeave runs, so no pause or resume callback arrives
        // after leaving. A new lifecycleOwner also disposes this effect, so onLeave fires in that
        // case as well.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            onLeave()
        }
    }
}

/** The spinner while the first chapter loads, or the error ([errorMsg]) with a way back. */
@Composable
internal fun BoxScope.ReaderLoadState(isLoading: Boolean, errorMsg: String?, config: ReaderConfig, onBack: () -> Unit) {
    if (isLoading) {
        CircularProgressIndicator(Modifier.align(Alignment.Center))
    } else {
        // Any call with isLoading false is shown as a failure: the column shows errorMsg, or a
        // fixed fallback message when it is null, plus a back button that calls onBack.
        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(errorMsg ?: "获取失败，请稍后重试", color = config.textColor, fontSize = 15.sp)
            TextButton(onClick = onBack) { Text("返回") }
        }
    }
}

/** The chapter as a scrolling column: its [title], then one text per paragraph; a tap calls [onTap]. */
@Composable
internal fun ReaderScrollColumn(
    title: String,
    paragraphs: List<String>,
    config: ReaderConfig,
    textStyle: TextStyle,
    listState: LazyListState,
    onTap: () -> Unit,
    footer: LazyListScope.() -> Unit = {}
) {
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onTap)
            .padding(horizontal = config.horizontalPaddingDp)
    ) {
        // The title is the list's first item, so paragraph i sits at list index i + 1 in
        // listState, and footer items follow the last paragraph. Its size is the configured font
        // size plus 6, so 18 becomes 24sp.
        item {
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth().padding(top = 48.dp, bottom = 16.dp),
                color = config.textColor,
                fontSize = (config.fontSize + 6).sp,
                fontWeight = FontWeight.Bold,
                fontFamily = config.fontFamily
            )
        }
        // With indentation on, each paragraph is prefixed with firstLineIndentCount ideographic
        // spaces (U+3000); a count of 2 adds two full-width spaces before the text.
        items(paragraphs) { para ->
            Text(
                text = if (config.firstLineIndentEnabled) "\u3000".repeat(config.firstLineIndentCount) + para else para,
                modifier = Modifier.fillMaxWidth().padding(bottom = config.paragraphSpacingDp),
                style = textStyle.copy(color = config.articleTextColor)
            )
        }
        footer()
    }
}

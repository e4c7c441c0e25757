/*
 * Draws the catalogue as a bottom panel over a dimming scrim. A tap on the scrim dismisses, and a
 * tap on a chapter row reports its id. The refresh button only opens a warning dialog, whose
 * confirm button is the one path to viewModel.refreshChapters.
 */
package com.example.hutaoappv1.ui.reader

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Reader v1's catalogue: the book's chapters, the current one marked, to open one; and 刷新章节 after its warning. */
@Composable
fun ChapterListSheet(viewModel: ReaderViewModel, currentArticleId: Int, onDismiss: () -> Unit, onSelectChapter: (articleId: Int) -> Unit) {
    val context = LocalContext.current
    val config = viewModel.config
    // With no bookInfo yet the list is empty, and only the header and the trailing spacer show.
    val chapters = viewModel.bookInfo?.chapters ?: listOf()
    val listState = rememberLazyListState()
    var showRefreshDialog by remember { mutableStateOf(false) }
    // Keyed on the chapter list, so it runs again when a refresh replaces it. The current chapter
    // is scrolled to the top; when its id is not in the list, indexOfFirst gives -1 and nothing
    // scrolls.
    LaunchedEffect(chapters) {
        val index = chapters.indexOfFirst { it.articleId == currentArticleId }
        if (index >= 0) listState.scrollToItem(index)
    }
    if (showRefreshDialog) {
        // Both the dismiss request and 取消 only close the dialog. On confirm the dialog closes
        // first, then the refresh's message is shown as a short toast whatever its outcome flag.
        AlertDialog(
            onDismissRequest = { showRefreshDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showRefreshDialog = false
                    viewModel.refreshChapters { _, message -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
                }) { Text("确认刷新") }
            },
            dismissButton = { TextButton(onClick = { showRefreshDialog = false }) { Text("取消") } },
            title = { Text("刷新章节", fontWeight = FontWeight.Bold) },
            text = { Text("不要频繁点击，本功能每天限制使用50次。如果刷新后没有更新就尝试反馈或者等一段时间再试，频繁刷新将会封号。", fontSize = 14.sp, lineHeight = 20.sp) }
        )
    }
    // The scrim covers the whole screen and calls onDismiss without a ripple.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
    ) {
        // The empty click handler consumes taps on the panel, so they never reach the scrim behind
        // it and close the sheet.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.7f).align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).background(config.opaqueBackgroundColor)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("目录", color = config.textColor, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = { showRefreshDialog = true }) { Text("刷新章节", color = config.textColor) }
            }
            LazyColumn(state = listState) {
                // The current chapter is drawn red. A row tap only reports the id, and
                // ReadingScreen closes the sheet before navigating.
                items(chapters) { chapter ->
                    Text(
                        chapter.articleTitle,
                        color = if (chapter.articleId == currentArticleId) Color(0xFFE74C3C) else config.textColor,
                        fontSize = 15.sp,
                        modifier = Modifier.fillMaxWidth().clickable { onSelectChapter(chapter.articleId) }.padding(horizontal = 16.dp, vertical = 12.dp)
                    )
                }
                // Leaves space below the last chapter.
                item { Spacer(Modifier.height(32.dp)) }
            }
        }
    }
}

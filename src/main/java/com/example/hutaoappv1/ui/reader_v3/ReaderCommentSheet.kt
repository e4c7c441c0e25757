/*
 * Shows the reader's comments in a full-height modal bottom sheet with a header, a scrolling list
 * and a comment input row. The header reads the total count and sort type from CommentViewModel
 * and sends sort changes back to it. The list rows come from commentSectionItems. The input row
 * submits through submitComment and reacts to the view model's isSubmitting flag. Colours come
 * from ReaderConfig, apart from a fixed red accent. While the sheet is shown, the window hosting
 * it is found through its view parents so the navigation bar can take the sheet's background
 * colour.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.os.Build
import android.view.View
import android.view.ViewParent
import android.view.Window
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.ui.reader_v3.comment.CommentViewModel
import com.example.hutaoappv1.ui.reader_v3.comment.commentSectionItems
import kotlinx.coroutines.delay

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun ReaderCommentSheet(
    commentVm: CommentViewModel,
    config: ReaderConfig,
    onCommentClick: (String) -> Unit = {},
    autoFocusInput: Boolean = false,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // skipPartiallyExpanded = true means the sheet has no half-open state and opens straight to
    // full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val listState = rememberLazyListState()
    val inputFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val textColor = config.textColor
    val dim = textColor.copy(alpha = 0.5f)
    val cardBg = config.opaqueBackgroundColor
    // The accent is fixed and ignores ReaderConfig; it colours the selected sort label, the
    // cursor, the send button and the spinner.
    val accent = Color(0xFFE74C3C)

    // Draft text is held only in this composable and is cleared only after a successful submit.
    var inputText by remember { mutableStateOf("") }

    // Keyed on autoFocusInput, so it runs again whenever the flag changes. The 260 ms wait gives
    // the sheet time to compose the input field that carries inputFocusRequester before focus is
    // requested.
    LaunchedEffect(autoFocusInput) {
        if (autoFocusInput) {
            delay(260)
            inputFocusRequester.requestFocus()
            // keyboardController can be null; then focus is still requested but the keyboard is
            // not shown explicitly.
            keyboardController?.show()
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = cardBg,
        dragHandle = null
    ) {
        // Read inside the sheet content, so this is the sheet's own view, which lives in the
        // sheet's dialog window rather than the activity window.
        val view = LocalView.current
        // 仅同步抽屉背景色到系统导航栏。
        DisposableEffect(view, cardBg) {
            val window = view.findDialogWindow()
            if (window != null) {
                // Lets the sheet draw under the system bars; the input row handles the keyboard
                // inset itself with imePadding.
                WindowCompat.setDecorFitsSystemWindows(window, false)
                window.navigationBarColor = cardBg.toArgb()
                // isNavigationBarContrastEnforced exists only from API 29. Turning it off stops
                // the system from adding a scrim, so the bar shows exactly cardBg.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    window.isNavigationBarContrastEnforced = false
                }
            }
            onDispose { }
        }

        // The sheet body takes 92% of the available height. The list's weight(1f) takes whatever
        // the header, dividers and input row leave.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .background(cardBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 顶部标题栏：评论 数量 ... 综合|最新|最热 x
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(text = "评论", color = textColor, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // The count is hidden when totalComments is zero or negative.
                if (commentVm.totalComments > 0) {
                    Spacer(Modifier.width(6.dp))
                    Text(text = commentVm.totalComments.toString(), color = dim, fontSize = 14.sp)
                }
                Spacer(Modifier.weight(1f))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each label is paired with a sort code that is compared against
                    // commentVm.sortType. For example, tapping the second label calls
                    // changeSortType(1), and that label is drawn accent and bold whenever sortType
                    // equals 1.
                    listOf("综合" to 0, "最新" to 1, "最热" to 2).forEach { (name, sort) ->
                        val selected = commentVm.sortType == sort
                        Text(
                            text = name,
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .clickable { commentVm.changeSortType(sort) }
                                .padding(horizontal = 7.dp, vertical = 4.dp),
                            color = if (selected) accent else dim,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
                Spacer(Modifier.width(6.dp))
                // The close button calls onDismiss directly, the same callback the sheet uses for
                // outside taps and swipe-down.
                IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Filled.Close, contentDescription = "关闭", modifier = Modifier.size(20.dp), tint = textColor.copy(alpha = 0.7f))
                }
            }
            // Below this divider, the list is filled by commentSectionItems, followed by one empty
            // item with a fixed key as trailing space.
            HorizontalDivider(thickness = 0.5.dp, color = textColor.copy(alpha = 0.08f))

            // 评论列表，末尾追加底部留白项
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                state = listState
            ) { commentSectionItems(commentVm, textColor, dim, cardBg, 0f, false, onCommentClick) ; item(key = "__sheet_bottom_spacer__") {} }

            // 分隔线
            HorizontalDivider(thickness = 0.5.dp, color = textColor.copy(alpha = 0.08f))

            // 底部输入区
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cardBg)
                    .imePadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // weight(1f) gives the field the row width left after the 40 dp send button and
                // the 8 dp gap. The focusRequester goes on textModifier so the auto-focus targets
                // the inner text field.
                ExpandableReaderInputField(
                    value = inputText,
                    onValueChange = { inputText = it },
                    placeholder = "写评论...",
                    textColor = textColor,
                    placeholderColor = dim.copy(alpha = 0.8f),
                    cursorColor = accent,
                    backgroundColor = textColor.copy(alpha = 0.06f),
                    modifier = Modifier.weight(1f),
                    textModifier = Modifier.focusRequester(inputFocusRequester)
                )
                // While a submit is in flight, the spinner replaces the send button, so a second
                // submit cannot be tapped.
                if (commentVm.isSubmitting) {
                    Box(modifier = Modifier.size(40.dp).clip(CircleShape), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(22.dp), color = accent, strokeWidth = 2.dp)
                    }
                } else {
                    // Whitespace-only input counts as empty: the button greys out and its
                    // clickable is disabled.
                    val isEmpty = inputText.isBlank()
                    Box(
                        modifier = Modifier.size(40.dp).clip(CircleShape)
                            .background(if (!isEmpty) accent else textColor.copy(alpha = 0.1f))
                            .clickable(enabled = !isEmpty) {
                                // The untrimmed inputText is sent. The callback shows msg as a
                                // toast on both success and failure, and clears the draft only
                                // when ok is true.
                                commentVm.submitComment(inputText) { ok, msg ->
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                                    if (ok) inputText = ""
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon is white on the accent background when sending is possible, and
                        // a faint text colour otherwise.
                        Icon(Icons.Filled.Send, contentDescription = "发送", tint = if (!isEmpty) Color.White else textColor.copy(alpha = 0.35f), modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
    }
}

/**
 * 从 view 的父链中找到 ModalBottomSheet 的 DialogWindowProvider（Window）。
 */
private fun View.findDialogWindow(): Window? {
    // The search starts at the parent, not at the view itself. It climbs until it meets a
    // DialogWindowProvider and returns null if there is none, in which case the bar styling above
    // is skipped.
    var current: ViewParent? = parent
    while (current != null) {
        if (current is DialogWindowProvider) {
            return current.window
        }
        current = current.parent
    }
    return null
}

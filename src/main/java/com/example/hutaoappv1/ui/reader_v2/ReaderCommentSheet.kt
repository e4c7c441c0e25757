/*
 * Shows a reader's comments in a modal bottom sheet, with a header (title, comment count, sort
 * options, close button), a scrolling list and an input row with a send button. ReaderCommentSheet
 * owns the draft text, list state and focus requester and passes them, with callbacks, to
 * ReaderCommentSheetContent, which draws everything. Comment rows come from commentSectionItems
 * via the commentItems adapter, and sorting, counting and submitting all go through
 * CommentViewModel. While the content is shown, findDialogWindow locates the sheet's own window so
 * its navigation bar can take the sheet's background color.
 */
package com.example.hutaoappv1.ui.reader_v2

import android.content.Context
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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

/**
 * Entry point for the sheet; the caller decides when it is shown and must drop it from composition
 * when onDismiss fires, since both a swipe-away and the close button only call onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderCommentSheet(
    commentVm: CommentViewModel,
    config: ReaderConfig,
    onReply: (String) -> Unit = {},
    autoFocusInput: Boolean = false,
    onDismiss: () -> Unit
) {
    val textColor = config.textColor
    // copy replaces the alpha rather than scaling it, so this is textColor at exactly 0.5 alpha
    // whatever its own alpha is.
    val dimmedTextColor = textColor.copy(alpha = 0.5f)
    val opaqueBackgroundColor = config.opaqueBackgroundColor
    val accentColor = Color(0xFFE74C3C)

    // With the partial state skipped, the sheet opens straight to full expansion and has no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )
    val listState = rememberLazyListState()
    val inputFocusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    // Draft text lives here, outside the sheet content, and is cleared only by onClearInput after
    // a successful submit; it is lost when this composable leaves composition.
    var inputText by remember { mutableStateOf("") }

    // Keyed on the flag, so it runs again only if autoFocusInput changes; false does nothing, and
    // a null keyboard controller still leaves the focus request in place.
    LaunchedEffect(autoFocusInput) {
        if (autoFocusInput) {
            // Waits 260 ms before asking for focus on the input field, whose focusRequester
            // modifier is attached inside the sheet content.
            delay(260)
            inputFocusRequester.requestFocus()
            keyboard?.show()
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = opaqueBackgroundColor
    ) {
        ReaderCommentSheetContent(
            model = commentVm,
            listState = listState,
            textColor = textColor,
            dimmedTextColor = dimmedTextColor,
            accentColor = accentColor,
            onReply = onReply,
            onDismiss = onDismiss,
            inputText = inputText,
            onInputChange = { inputText = it },
            requester = inputFocusRequester,
            context = context,
            onClearInput = { inputText = "" },
            opaqueBackgroundColor = opaqueBackgroundColor
        )
    }
}

/**
 * Stateless body of the sheet: every value it shows and every change it makes goes through its
 * parameters or the model.
 */
@Composable
private fun ReaderCommentSheetContent(
    model: CommentViewModel,
    listState: LazyListState,
    textColor: Color,
    dimmedTextColor: Color,
    accentColor: Color,
    onReply: (String) -> Unit,
    onDismiss: () -> Unit,
    inputText: String,
    onInputChange: (String) -> Unit,
    requester: FocusRequester,
    context: Context,
    onClearInput: () -> Unit,
    opaqueBackgroundColor: Color
) {
    val view = LocalView.current
    // Keyed on the view and color, so a new background color is written to the window again;
    // onDispose does nothing, so these window settings stay after the sheet leaves.
    DisposableEffect(view, opaqueBackgroundColor) {
        // If the view is not hosted in a dialog window, the effect changes nothing.
        val window = view.findDialogWindow()
        if (window != null) {
            // Content now draws behind the system bars, which is why the input row applies
            // imePadding itself to stay above the keyboard.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.navigationBarColor = opaqueBackgroundColor.toArgb()
            // isNavigationBarContrastEnforced exists only from API 29, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.isNavigationBarContrastEnforced = false
            }
        }
        onDispose { }
    }

    // The column takes 92% of the available height; the header, dividers and input row keep their
    // natural size, and the list's weight(1f) gets what remains.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.92f)
            .background(opaqueBackgroundColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header: title + sort + close
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "评论",
                color = textColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            // The count appears only when positive, so zero hides it.
            if (model.totalComments > 0) {
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "${model.totalComments}",
                    color = dimmedTextColor,
                    fontSize = 14.sp
                )
            }
            Spacer(Modifier.weight(1f))

            // Sort
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each label is paired with the integer passed to changeSortType and compared with
                // model.sortType; tapping the second label calls changeSortType(1), and once
                // sortType reads 1 that label is drawn bold in the accent color.
                listOf("综合" to 0, "最新" to 1, "最热" to 2).forEach { (label, type) ->
                    val selected = model.sortType == type
                    Text(
                        text = label,
                        color = if (selected) accentColor else dimmedTextColor,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .clickable { model.changeSortType(type) }
                            .padding(horizontal = 7.dp, vertical = 4.dp)
                    )
                }
            }
            Spacer(Modifier.width(6.dp))
            // Calls onDismiss directly, without animating sheetState closed first.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.size(32.dp)
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "关闭",
                    modifier = Modifier.size(20.dp),
                    tint = textColor.copy(alpha = 0.7f)
                )
            }
        }

        HorizontalDivider(thickness = 0.5.dp, color = textColor.copy(alpha = 0.08f))

        // Comment list
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            state = listState
        ) {
            // Rows come from commentSectionItems with its title turned off, as the header above
            // already shows one.
            commentItems(
                model = model,
                textColor = textColor,
                dimmedTextColor = dimmedTextColor,
                backgroundColor = opaqueBackgroundColor,
                onReply = onReply
            )
            // A zero-height item with a fixed key always follows the comments, so the list holds
            // at least one item even when commentItems emits none.
            item(key = "__sheet_bottom_spacer__") { Spacer(Modifier.height(0.dp)) }
        }

        // Bottom input
        HorizontalDivider(thickness = 0.5.dp, color = textColor.copy(alpha = 0.08f))

        // background comes before imePadding and padding, so the area added for the keyboard inset
        // is filled with the sheet color too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(opaqueBackgroundColor)
                .imePadding()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Arguments are positional, so their order is bound to the field's parameter list; the
            // last modifier carries the focus requester used by the autofocus effect.
            ExpandableReaderInputField(
                inputText,
                onInputChange,
                "写评论...",
                textColor,
                dimmedTextColor.copy(alpha = 0.8f),
                accentColor,
                textColor.copy(alpha = 0.06f),
                Modifier.weight(1f),
                Modifier.focusRequester(requester)
            )

            // While a submit is running the send button is replaced by a spinner, so it cannot be
            // tapped again until isSubmitting turns false.
            if (model.isSubmitting) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = accentColor,
                        strokeWidth = 2.dp
                    )
                }
            } else {
                // Always show button, grey when empty
                val isEmpty = inputText.isBlank()
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(
                            if (isEmpty) textColor.copy(alpha = 0.1f)
                            else accentColor
                        )
                        .clickable(enabled = !isEmpty) {
                            // The toast shows the model's message on both success and failure; the
                            // draft is cleared only when ok is true, so a failed send keeps it for
                            // retry.
                            model.submitComment(inputText) { ok, msg ->
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                                if (ok) onClearInput()
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.Send,
                        contentDescription = "发送",
                        modifier = Modifier.size(18.dp),
                        tint = if (isEmpty) textColor.copy(alpha = 0.35f) else Color.White
                    )
                }
            }
        }
    }
}

/**
 * Thin adapter fixing showTitle to false so the sheet's header is the only title.
 */
private fun LazyListScope.commentItems(
    model: CommentViewModel,
    textColor: Color,
    dimmedTextColor: Color,
    backgroundColor: Color,
    onReply: (String) -> Unit
) = commentSectionItems(
    model,
    textColor,
    dimmedTextColor,
    backgroundColor,
    showTitle = false,
    onReply = onReply
)

/**
 * Walks up from the view's parent, not the view itself, and returns the window of the first
 * DialogWindowProvider found; reaching the root without one gives null.
 */
private fun View.findDialogWindow(): Window? {
    var current: ViewParent? = parent
    while (current != null) {
        if (current is DialogWindowProvider) return current.window
        current = current.parent
    }
    return null
}

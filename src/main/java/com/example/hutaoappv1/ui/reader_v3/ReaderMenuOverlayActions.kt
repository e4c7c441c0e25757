/*
 * Holds the actions and icons behind the reader menu overlay. The caller owns the MutableState
 * flags for the menu, the more-menu, sheets, dialogs, progress and settings, and the get and set
 * helpers only read and write them. The action functions combine those writes with calls to
 * ReaderViewModel and direct edits of ReaderConfig. Bookshelf results arrive in a callback, so the
 * in-bookshelf flag changes only after the model answers. The seek helpers are called as a start
 * and finish pair, with the settings flag set for the span of a drag.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.BookmarkRemove
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.data.model.ReaderTheme
import com.example.hutaoappv1.data.model.ReadingMode

/**
 * Each get and set pair below is a thin accessor over the caller's state; a write recomposes
 * whatever reads that state.
 */
private fun getMenuVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getInBookshelf(state: MutableState<Boolean>): Boolean = state.value

private fun setInBookshelf(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getMoreMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMoreMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getProgressDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setProgressDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun runAction(action: () -> Unit) {
    action()
}

private fun ignoreFirst() = Unit

/**
 * TalkBack reads 返回 for this icon. Being AutoMirrored, the arrow flips in right-to-left layouts.
 */
@Composable
private fun BackIcon(tint: Color) {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        modifier = Modifier.size(22.dp),
        tint = tint
    )
}

@Composable
private fun ShareIcon(tint: Color) {
    Icon(
        imageVector = Icons.Outlined.Share,
        contentDescription = "分享",
        modifier = Modifier.size(21.dp),
        tint = tint
    )
}

/**
 * Toggle used by the top-bar bookmark icon. Unlike onBookmarkAction below, it does not check
 * bookshelfToggleDisabled and closes no menu.
 */
private fun onBookmarkToggle(
    model: ReaderViewModel,
    inBookshelfState: MutableState<Boolean>,
    context: Context,
    showBookmarkDialog: MutableState<Boolean>
) {
    // Captured before the toggle so the callback can tell a fresh add from a removal; comparing
    // afterwards alone could not tell them apart.
    val wasInBookshelf = getInBookshelf(inBookshelfState)
    // The result arrives in this callback. The local flag is not touched before the model answers,
    // so a failed toggle leaves it as it was.
    model.toggleBookshelf { success, msg ->
        if (success) {
            // Taken from the model rather than flipped locally, so the icon matches the model even
            // if the toggle ended in another state.
            setInBookshelf(inBookshelfState, model.isInBookshelf)
            // For example, wasInBookshelf false and isInBookshelf now true opens the dialog. A
            // removal, true then false, shows msg as a toast instead.
            if (!wasInBookshelf && model.isInBookshelf) {
                // Just added to bookshelf - open the dialog instead of a toast
                setDialogOpen(showBookmarkDialog, true)
            } else {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        } else {
            // A failed toggle always shows the message and never opens the dialog.
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Shows a filled bookmark when the book is in the bookshelf, an outline otherwise.
 * bookshelfToggleDisabled only dims the tint to 0.35 alpha; the icon handles no clicks itself.
 */
@Composable
private fun BookmarkToggleIcon(
    tint: Color,
    bookshelfToggleDisabled: Boolean,
    inBookshelfState: MutableState<Boolean>
) {
    Icon(
        imageVector = if (getInBookshelf(inBookshelfState)) {
            Icons.Filled.Bookmark
        } else {
            Icons.Outlined.BookmarkBorder
        },
        contentDescription = if (getInBookshelf(inBookshelfState)) "移出书架" else "加入书架",
        modifier = Modifier.size(21.dp),
        tint = tint.copy(alpha = if (bookshelfToggleDisabled) 0.35f else 1f)
    )
}

private fun openMoreMenu(moreMenuState: MutableState<Boolean>) {
    setMoreMenuOpen(moreMenuState, true)
}

@Composable
private fun MoreIcon(tint: Color) {
    Icon(
        imageVector = Icons.Outlined.MoreHoriz,
        contentDescription = "更多操作",
        modifier = Modifier.size(21.dp),
        tint = tint
    )
}

private fun dismissAndOpenSheet(
    bookmarkDialogState: MutableState<Boolean>,
    readerSheetState: MutableState<Boolean>
) {
    // The dialog is closed before the sheet opens, so the two never show together.
    setDialogOpen(bookmarkDialogState, false)
    setSheetOpen(readerSheetState, true)
}

private fun ignoreSecond() = Unit

/**
 * Reads and writes the primitive floatValue of MutableFloatState, so the progress is not boxed.
 */
private fun getProgress(state: MutableFloatState): Float = state.floatValue

private fun setProgress(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun getSettingsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSettingsOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * First call of a seek drag, paired with onSeekFinished, which clears the same settings flag.
 */
private fun onSeekStart(
    settingsOpenState: MutableState<Boolean>,
    progressState: MutableFloatState,
    value: Float
) {
    // The flag is set before the first value so the settings state is already marked open while
    // dragging.
    setSettingsOpen(settingsOpenState, true)
    setProgress(progressState, value)
}

private fun onSeekFinished(
    model: ReaderViewModel,
    progressState: MutableFloatState,
    settingsOpenState: MutableState<Boolean>,
    value: Float
) {
    // The local value is set before seeking, so the slider already shows where the drag ended
    // while the model moves.
    setProgress(progressState, value)
    model.seekToProgress(value)
    // Cleared last, only after the seek has been requested.
    setSettingsOpen(settingsOpenState, false)
}

/**
 * For example, in SCROLL with readingProgress 42.5, choosing PAGE sets the mode and then calls
 * seekToProgress(42.5).
 */
private fun onReadingModeSelected(
    readerConfig: ReaderConfig,
    model: ReaderViewModel,
    mode: ReadingMode
) {
    // Re-selecting the current mode does nothing, so it never triggers a needless seek.
    if (readerConfig.readingMode != mode) {
        // Progress is read before the mode changes, because the new layout may report a different
        // value; seeking back to it keeps the reader at the same relative place.
        val currentProgress = model.readingProgress
        readerConfig.readingMode = mode
        model.seekToProgress(currentProgress)
    }
}

private fun runOtherAction(action: () -> Unit) {
    action()
}

private fun applyThemeChoice(readerConfig: ReaderConfig, dark: Boolean) {
    // With a custom background, only its colour mode changes and the theme is left as it is.
    if (readerConfig.useCustomBg) {
        readerConfig.customBgColorMode = if (dark) "black" else "white"
    } else {
        readerConfig.theme = if (dark) {
            ReaderTheme.DEFAULT
        } else {
            ReaderTheme.NIGHT
        }
    }
}

private fun closeMoreMenu(moreMenuState: MutableState<Boolean>) {
    setMoreMenuOpen(moreMenuState, false)
}

private fun ignoreThird() = Unit

/**
 * Bookshelf entry of the more menu. It never opens the bookmark dialog: every answer from the
 * model, success or failure, ends in a toast.
 */
private fun onBookmarkAction(
    bookshelfToggleDisabled: Boolean,
    model: ReaderViewModel,
    context: Context,
    inBookshelfState: MutableState<Boolean>,
    moreMenuState: MutableState<Boolean>
) {
    // A disabled toggle returns before anything changes, and the menu stays open.
    if (bookshelfToggleDisabled) return

    model.toggleBookshelf { success, msg ->
        if (success) {
            // The flag is refreshed only on success; on failure it keeps its old value.
            setInBookshelf(inBookshelfState, model.isInBookshelf)
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
    // This runs right after the toggle call, not inside the callback, so the menu closes whatever
    // the outcome.
    setMoreMenuOpen(moreMenuState, false)
}

/**
 * Label for the more-menu bookshelf entry. The icon and the text both follow the in-bookshelf flag
 * and offer the opposite action: remove when the book is already in the shelf, add otherwise.
 */
@Composable
private fun RowScope.BookmarkButtonLabel(
    enabledTextColor: Color,
    inBookshelfState: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null because the text beside the icon already names the action.
        Icon(
            imageVector = if (getInBookshelf(inBookshelfState)) {
                Icons.Outlined.BookmarkRemove
            } else {
                Icons.Outlined.BookmarkAdd
            },
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = enabledTextColor
        )
        Spacer(Modifier.size(12.dp))
        Text(
            text = if (getInBookshelf(inBookshelfState)) "移出书架" else "加入书架",
            color = enabledTextColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

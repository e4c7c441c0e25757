/*
 * Helpers for a reader menu overlay that flip MutableState<Boolean> flags and render the contents
 * of menu rows. The action helpers close the action-menu flag before, or along with, their own
 * work, so the menu hides on the next recomposition. The composables take the caller's RowScope
 * and draw inside it. The cached flag is shared state: toggleArticleCache writes it after asking
 * the view model, and cacheButtonLabel reads it to choose its icon and text.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.DownloadDone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This excerpt holds part of the reader menu overlay's helpers: cache toggling,
// the cache, feedback and spacing row contents, and a toast callback, with the
// state helpers it calls.

private fun androidx.compose.runtime.MutableState<Boolean>.isCached(): Boolean = value
/**
 * Each of these setters only writes value, so which flag changes depends on the state passed in,
 * not on the setter's name.
 */
private fun androidx.compose.runtime.MutableState<Boolean>.setCached(value: Boolean) { this.value = value }
private fun androidx.compose.runtime.MutableState<Boolean>.setActionMenuOpen(value: Boolean) { this.value = value }
private fun androidx.compose.runtime.MutableState<Boolean>.setMenuPanelVisible(value: Boolean) { this.value = value }
private fun androidx.compose.runtime.MutableState<Boolean>.setSpacingDialogVisible(value: Boolean) { this.value = value }

/**
 * The local flag is the only record of cache status here, so it must match the view model's state
 * for the toggle to pick the right branch.
 */
private fun toggleArticleCache(
    vm: ReaderViewModel,
    ctx: android.content.Context,
    cached: androidx.compose.runtime.MutableState<Boolean>,
    actionMenu: androidx.compose.runtime.MutableState<Boolean>
) {
    if (cached.isCached()) {
        // Removing is unconditional: the flag is cleared and the toast shown without checking any
        // result.
        vm.removeCacheCurrentArticle()
        cached.setCached(false)
        android.widget.Toast.makeText(ctx, "已取消缓存", android.widget.Toast.LENGTH_SHORT).show()
    } else {
        // Caching can fail, for example before the article has loaded; the flag then stays false
        // and the toast asks the user to wait instead of confirming.
        val ok = vm.cacheCurrentArticle()
        if (ok) cached.setCached(true)
        android.widget.Toast.makeText(
            ctx,
            if (ok) "已缓存本章（永久）" else "请等待文章加载完成",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
    // The menu closes in both branches, including after a failed cache attempt.
    actionMenu.setActionMenuOpen(false)
}

/**
 * Icon and text both read the same flag, so after a toggle they change together when the row
 * recomposes.
 */
@Composable
private fun cacheButtonLabel(barRow: androidx.compose.foundation.layout.RowScope, onSurface: Color, cached: androidx.compose.runtime.MutableState<Boolean>) {
    with(barRow) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (cached.isCached()) Icons.Outlined.DownloadDone else Icons.Outlined.Download,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = onSurface
            )
            Spacer(Modifier.size(12.dp))
            Text(
                if (cached.isCached()) "取消缓存" else "缓存本章",
                color = onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * The menu is closed before action runs, so it stays closed even if action throws.
 */
private fun dismissThen(action: () -> Unit, actionMenu: androidx.compose.runtime.MutableState<Boolean>) {
    actionMenu.setActionMenuOpen(false)
    action()
}

@Composable
private fun feedbackLabel(barRow: androidx.compose.foundation.layout.RowScope, onSurface: Color) {
    with(barRow) {
        Text("反馈该章节", color = onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

private fun dismissAndOpenSpacing(
    actionMenu: androidx.compose.runtime.MutableState<Boolean>,
    spacing: androidx.compose.runtime.MutableState<Boolean>
) {
    // The menu closes first, so the spacing dialog does not appear on top of an open action menu.
    actionMenu.setActionMenuOpen(false)
    spacing.setSpacingDialogVisible(true)
}

@Composable
private fun spacingButtonContent(barRow: androidx.compose.foundation.layout.RowScope, onSurface: Color) {
    with(barRow) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weight comes from the inner Row's scope and gives this column the row's
            // remaining width.
            Column(Modifier.weight(1f)) {
                // The title uses a fixed color instead of onSurface, so it looks the same in every
                // theme.
                Text("阅读边距调整", color = Color(0xFFE74C3C), fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Text(
                    "觉得左右留白不一样大？点这里调整",
                    color = onSurface.copy(alpha = 0.5f), fontSize = 11.sp
                )
            }
        }
    }
}

/**
 * This only hides the dialog; it does not reopen the action menu that dismissAndOpenSpacing
 * closed.
 */
private fun closeSpacingDialog(spacing: androidx.compose.runtime.MutableState<Boolean>) {
    spacing.setSpacingDialogVisible(false)
}

private fun closeMenuPanel(menuPanel: androidx.compose.runtime.MutableState<Boolean>) {
    menuPanel.setMenuPanelVisible(false)
}

// Result callback: only the message is shown, the flag is ignored.
private fun showResultToast(ctx: android.content.Context, success: Boolean, msg: String) {
    android.widget.Toast.makeText(ctx, msg, android.widget.Toast.LENGTH_SHORT).show()
}

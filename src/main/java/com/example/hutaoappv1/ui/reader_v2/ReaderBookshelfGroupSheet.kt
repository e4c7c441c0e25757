/*
 * Shows a panel that loads the user's bookshelf groups once, lists them, and adds the open article
 * to whichever group is tapped. On entry, a LaunchedEffect runs fetchReaderBookshelfGroups on the
 * IO dispatcher. A tap runs addReaderArticleToGroup on IO and reports through onResult. Both
 * helpers send their requests through readerBookshelfPost. The three remembered states (groups,
 * isLoading, addingId) decide what the panel shows. Both helpers catch exceptions and return an
 * empty list or false instead, so the UI only ever sees a result value.
 */
package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.ReaderTheme
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 阅读器内「加入分组」底部面板 */
@Composable
fun ReaderBookshelfGroupSheet(
    viewModel: ReaderViewModel,
    onDismiss: () -> Unit,
    onResult: (Boolean, String) -> Unit,
    bottomPadding: Dp = 0.dp
) {
    val cfg = viewModel.config
    // Either the night theme or a custom background with color mode "white" selects the dark
    // palette, and every color in the sheet follows this single flag.
    val isDark = cfg.theme == ReaderTheme.NIGHT || (cfg.useCustomBg && cfg.customBgColorMode == "white")
    val bg = if (isDark) Color(0xFF1C1C1E) else Color(0xFFFFFFFF)
    val textPrimary = if (isDark) Color(0xFFF2F2F7) else Color(0xFF111111)
    // Muted text is the primary color at 55% alpha, so it switches palettes with it; the handle
    // and row tints are derived from it in turn.
    val textMuted = textPrimary.copy(alpha = 0.55f)
    val accent = if (isDark) Color(0xFFE74C3C) else Color(0xFF111111)

    val scope = rememberCoroutineScope()
    var groups by remember { mutableStateOf<List<ReaderBookshelfGroup>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    // Holds the id of the group whose add request is in flight, or null when idle; it both
    // disables every row and picks which row shows a spinner.
    var addingId by remember { mutableStateOf<Int?>(null) }

    // The Unit key runs the fetch once each time the sheet enters composition. isLoading turns
    // false even when the result is empty, which leads to the empty-state branch.
    LaunchedEffect(Unit) {
        groups = withContext(Dispatchers.IO) { fetchReaderBookshelfGroups() }
        isLoading = false
    }

    // Full-screen scrim: a tap anywhere outside the panel calls onDismiss, and indication = null
    // suppresses the ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
    ) {
        // The panel fills 52% of the height at the bottom. Its no-op clickable consumes taps so
        // they never reach the scrim's onDismiss. bottomPadding comes after background, so the
        // panel color also covers that padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.52f)
                .align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(bg)
                .padding(bottom = bottomPadding)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A purely visual handle; no drag gesture is attached to it.
            Box(
                modifier = Modifier
                    .size(38.dp, 5.dp)
                    .align(Alignment.CenterHorizontally)
                    .clip(RoundedCornerShape(3.dp))
                    .background(textMuted.copy(alpha = 0.24f))
            )
            Spacer(modifier = Modifier.height(14.dp))
            Text("加入分组", fontSize = 19.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Spacer(modifier = Modifier.height(4.dp))
            Text("选择一个书架分组保存当前书籍", fontSize = 13.sp, color = textMuted)
            Spacer(modifier = Modifier.height(14.dp))

            if (isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = accent, strokeWidth = 2.5.dp)
                }
            } else if (groups.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("暂无可加入的分组", color = textMuted, fontSize = 14.sp)
                }
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keying by groupId requires ids to be unique within the list. The fetch drops
                    // non-positive ids but does not remove duplicates.
                    items(groups, key = { it.groupId }) { group ->
                        val isAdding = addingId == group.groupId
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(textMuted.copy(alpha = 0.08f))
                                .clickable(enabled = addingId == null) {
                                    // Set before launching so that enabled = addingId == null
                                    // disables every row at once, preventing a second add from
                                    // starting while one is running.
                                    addingId = group.groupId
                                    scope.launch {
                                        val ok = withContext(Dispatchers.IO) {
                                            addReaderArticleToGroup(group.groupId, viewModel.articleData?.articleId?.toInt() ?: 0)
                                        }
                                        // Cleared on both outcomes. On failure the rows become
                                        // tappable again and the sheet stays open; on success
                                        // onResult fires first and then the sheet dismisses
                                        // itself.
                                        addingId = null
                                        onResult(ok, if (ok) "已加入分组「${group.groupName}」" else "加入分组失败")
                                        if (ok) onDismiss()
                                    }
                                }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(group.groupName, color = textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                            if (isAdding) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = accent, strokeWidth = 2.dp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Posts the session token with the merchant and site ids, then requires a response code of 0 and a
 * data.list array before mapping each entry to a group.
 */
internal fun fetchReaderBookshelfGroups(): List<ReaderBookshelfGroup> {
    return try {
        val data = readerBookshelfPost(
            url = "http://203.0.113.10:54726/api/app/an/a/api/bookshelf_group_list.php",
            params = mapOf("token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID, "site_id" to AppConfig.SITE_ID)
        ) ?: return emptyList()
        // The code is read as a Double. If it is missing, has another type, or is any value other
        // than 0, the result is an empty list.
        if ((data["code"] as? Double)?.toInt() != 0) return emptyList()
        @Suppress("UNCHECKED_CAST")
        val list = (data["data"] as? Map<String, Any?>)?.get("list") as? List<Map<String, Any?>> ?: return emptyList()
        // Missing fields default to 0 or "". Entries without a positive id or a non-blank name are
        // then dropped; for example, group_id 3.0 with group_name " " is filtered out.
        list.map { ReaderBookshelfGroup((it["group_id"] as? Double)?.toInt() ?: 0, it["group_name"] as? String ?: "", it["group_desc"] as? String ?: "", (it["book_count"] as? Double)?.toInt() ?: 0) }.filter { it.groupId > 0 && it.groupName.isNotBlank() }
    } catch (e: Exception) { SecurityManager.devLog("reader fetch groups error: ${e.message}"); emptyList() }
}

/**
 * Sends the article as a one-element article_ids list. It returns true only when the response code
 * reads as 0, and false on a null response or an exception.
 */
internal fun addReaderArticleToGroup(groupId: Int, articleId: Int): Boolean {
    return try {
        val data = readerBookshelfPost(
            url = "http://203.0.113.10:54726/api/app/an/a/api/bookshelf_group_book_add.php",
            params = mapOf("token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID, "site_id" to AppConfig.SITE_ID, "group_id" to groupId, "article_ids" to listOf(articleId))
        ) ?: return false
        (data["code"] as? Double)?.toInt() == 0
    } catch (e: Exception) { SecurityManager.devLog("reader add group error: ${e.message}"); false }
}

/**
 * Shared by both helpers. A null result makes each caller return its failure value: an empty list
 * for the fetch and false for the add.
 */
private fun readerBookshelfPost(url: String, params: Map<String, Any?>): Map<String, Any?>? =
    SecureRequestHelper.postEncryptedBlocking(url, params, SecureRequestHelper.Options(logTag = "readerBookshelfPost"))

/*
 * Shows a bottom panel over a dimmed scrim that loads the user's bookshelf groups and lists them
 * so the current book can be added to one. On first composition it fetches the groups on the IO
 * dispatcher through fetchReaderBookshelfGroups, which posts the token, merchant id and site id
 * via readerBookshelfPost and turns the decoded reply into ReaderBookshelfGroup values. Until the
 * fetch returns, a spinner shows; after that the panel shows either an empty-state text or one
 * ReaderBookshelfGroupItem per group. Each row receives the shared selectedGroupId state, the
 * coroutine scope and the result and dismiss callbacks. addReaderArticleToGroup is the matching
 * call that posts one article id into a chosen group and reports success as a Boolean.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import kotlinx.coroutines.withContext

/**
 * 阅读页底部分组选择面板。
 *
 * 实现上不使用 ModalBottomSheet，而是全屏 Box + 对齐底部的 Column。
 * 使用后端接口:
 * - bookshelf_group_list.php
 * - bookshelf_group_book_add.php
 */
@Composable
fun ReaderBookshelfGroupSheet(
    viewModel: ReaderViewModel,
    onDismiss: () -> Unit,
    onResult: (success: Boolean, message: String) -> Unit,
    bottomPadding: Dp = 0.dp
) {
    // Colours are derived from the reader config on each composition, so the sheet follows the
    // reader's night theme; progressColor is kept separate because the spinner uses a red accent
    // on the dark palette.
    val config = viewModel.config
    val isDarkTheme = config.theme == ReaderTheme.NIGHT ||
        (config.useCustomBg && config.customBgColorMode == "white")
    val sheetBg = if (isDarkTheme) Color(0xFF1C1C1E) else Color(0xFFFFFFFF)
    val textColor = if (isDarkTheme) Color(0xFFF2F2F7) else Color(0xFF111111)
    val subTextColor = textColor.copy(alpha = 0.55f)
    val progressColor = if (isDarkTheme) Color(0xFFE74C3C) else Color(0xFF111111)
    val scope = rememberCoroutineScope()

    // Per-sheet state kept across recompositions: groups starts empty and isLoading starts true,
    // so the first frame shows the spinner rather than the empty message.
    val groups = remember { mutableStateOf<List<ReaderBookshelfGroup>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    // Shared by every row; null means no group has been picked yet.
    val selectedGroupId = remember { mutableStateOf<Int?>(null) }

    // 打开面板时在 IO 线程拉取分组列表
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once each time the sheet enters composition and moves the
        // network call off the main thread; the fetch catches its own exceptions and returns a
        // list, so isLoading is cleared unless the effect itself is cancelled.
        val loaded = withContext(Dispatchers.IO) { fetchReaderBookshelfGroups() }
        groups.value = loaded
        isLoading.value = false
    }

    // The full-screen scrim dismisses the sheet on any tap that reaches it, and indication = null
    // removes the ripple.
    val scrimInteractionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(
                interactionSource = scrimInteractionSource,
                indication = null,
                onClick = onDismiss
            )
    ) {
        // The empty clickable below consumes taps on the sheet itself, so they are not passed to
        // the scrim and do not dismiss the panel.
        val sheetInteractionSource = remember { MutableInteractionSource() }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.52f)
                .align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(sheetBg)
                // 调用方传入的底部内边距
                .padding(bottom = bottomPadding)
                .clickable(
                    interactionSource = sheetInteractionSource,
                    indication = null
                ) {}
                .padding(horizontal = 20.dp, vertical = 14.dp)
        ) {
            // 顶部小拉手
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(width = 38.dp, height = 5.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(subTextColor.copy(alpha = 0.24f))
            )

            Spacer(Modifier.height(14.dp))

            Text(
                "加入分组",
                color = textColor,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "选择一个书架分组保存当前书籍",
                color = subTextColor,
                fontSize = 13.sp
            )

            Spacer(Modifier.height(14.dp))

            // Loading is checked before emptiness, so the empty text appears only after a finished
            // fetch that produced no usable groups.
            when {
                isLoading.value -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = progressColor,
                            strokeWidth = 2.5.dp
                        )
                    }
                }
                groups.value.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            "暂无可加入的分组",
                            color = subTextColor,
                            fontSize = 14.sp
                        )
                    }
                }
                else -> {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Rows are keyed by groupId so each row's state follows its group rather
                        // than its position in the list.
                        items(groups.value, key = { it.groupId }) { group ->
                            ReaderBookshelfGroupItem(
                                group = group,
                                textColor = textColor,
                                viewModel = viewModel,
                                onResult = onResult,
                                scope = scope,
                                onDismiss = onDismiss,
                                selectedGroupId = selectedGroupId,
                                progressColor = progressColor,
                                subTextColor = subTextColor
                            )
                        }
                    }
                }
            }
        }
    }
}

/** 从后端拉取当前用户的书架分组列表。 */
internal fun fetchReaderBookshelfGroups(): List<ReaderBookshelfGroup> {
    return try {
        // A null reply from the request helper is treated the same as having no groups.
        val root = readerBookshelfPost(
            "http://203.0.113.10:54726/api/app/an/a/api/bookshelf_group_list.php",
            mapOf(
                "token" to UserSession.token,
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID
            )
        ) ?: return emptyList()

        // The numeric code is read as a Double, and only code 0 counts as success: 0.0 passes,
        // while 1.0 or a missing code returns an empty list.
        if ((root["code"] as? Double)?.toInt() != 0) return emptyList()
        val data = root["data"] as? Map<*, *> ?: return emptyList()
        val list = data["list"] as? List<*> ?: return emptyList()
        list.map { raw ->
            val map = raw as Map<*, *>
            ReaderBookshelfGroup(
                groupId = (map["group_id"] as? Double)?.toInt() ?: 0,
                groupName = map["group_name"] as? String ?: "",
                groupDesc = map["group_desc"] as? String ?: "",
                bookCount = (map["book_count"] as? Double)?.toInt() ?: 0
            )
        }.filter { it.groupId > 0 && it.groupName.isNotBlank() }
    } catch (e: Exception) {
        // Any failure, whether in the network call or in parsing, is logged and reported to the
        // sheet as an empty list.
        SecurityManager.devLog("reader fetch groups error: ${e.message}")
        emptyList()
    }
}

/** 把当前书籍加入目标分组。 */
internal fun addReaderArticleToGroup(groupId: Int, articleId: Int): Boolean {
    return try {
        // The backend takes a list of article ids, so the single id is wrapped; success uses the
        // same code-0 check as the group list, and a null reply or any exception yields false.
        val root = readerBookshelfPost(
            "http://203.0.113.10:54726/api/app/an/a/api/bookshelf_group_book_add.php",
            mapOf(
                "token" to UserSession.token,
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID,
                "group_id" to groupId,
                "article_ids" to listOf(articleId)
            )
        ) ?: return false

        (root["code"] as? Double)?.toInt() == 0
    } catch (e: Exception) {
        SecurityManager.devLog("reader add group error: ${e.message}")
        false
    }
}

/**
 * Both endpoints share this wrapper around the helper's blocking encrypted post, which tags its
 * logs; the sheet calls the fetch from Dispatchers.IO.
 */
private fun readerBookshelfPost(url: String, params: Map<String, Any?>): Map<String, Any?>? {
    return SecureRequestHelper.postEncryptedBlocking(
        url,
        params,
        SecureRequestHelper.Options(logTag = "readerBookshelfPost")
    )
}

/*
 * Shows the user's bookshelf as a list that can be searched by title or author, and opens the
 * reader at the saved chapter when a row is tapped. On first composition a LaunchedEffect fills
 * the list from a JSON copy kept in SharedPreferences. It then asks the backend for fresh data,
 * sending the stored version when a cached list exists. A returned list replaces the shown one and
 * is saved with its new version, so the next visit starts from it. The query text drives the
 * filter, and SearchResultRow draws each entry.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager
import com.example.hutaoappv1.ui.theme.LocalAppColors
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ═══════════════════════════════════════════
// 书架搜索
// 对应 bookshelf_search_data.php，版本化缓存
// ═══════════════════════════════════════════

private const val SEARCH_PREF = "bookshelf_search_cache"
/**
 * The version key holds the version string that is sent back to the server, and the data key holds
 * the Gson JSON of the last list; fetchSearchData writes both in one edit.
 */
private const val SEARCH_KEY_VER = "version"
private const val SEARCH_KEY_DATA = "data"

@Composable
fun BookshelfSearchScreen(
    onBack: () -> Unit,
    onNavigateToReader: (bookId: Int, articleId: Int, bookTitle: String) -> Unit
) {
    val context = LocalContext.current
    val colors = LocalAppColors.current
    // Wrapped in remember so the preferences lookup runs once rather than on every recomposition.
    val prefs = remember {
        context.getSharedPreferences(SEARCH_PREF, Context.MODE_PRIVATE)
    }
    val gson = remember { Gson() }

    // ── 状态 ──
    var allBooks by remember { mutableStateOf(listOf<SearchBookItem>()) }
    var searchText by remember { mutableStateOf("") }
    // Starts true so the spinner shows until the cache or the network has answered.
    var isLoading by remember { mutableStateOf(true) }

    val focusRequester = remember { FocusRequester() }

    // ── 加载数据 ──
    LaunchedEffect(Unit) {
        // 先从缓存加载
        val cached = loadSearchCache(prefs, gson)
        // A non-empty cache is shown at once and hides the spinner before the network call, while
        // an empty cache keeps the spinner up during the fetch.
        if (cached.isNotEmpty()) {
            allBooks = cached
            isLoading = false
        }

        // 再尝试从后端更新
        val fresh = fetchSearchData(context, prefs, gson, cached.isNotEmpty())
        // A null result covers unchanged data, a non-zero code, a missing payload and any
        // exception, and in each case the list already shown is kept.
        if (fresh != null) allBooks = fresh
        // Cleared on every path, so an empty cache plus a failed fetch ends on the empty-shelf
        // message rather than an endless spinner.
        isLoading = false

        // Focus is requested once loading has finished so the user can type straight away, and a
        // failure to focus is ignored.
        try { focusRequester.requestFocus() } catch (_: Exception) {}
    }

    // ── 过滤 ──
    val filteredBooks = remember(searchText, allBooks) {
        // A query of only spaces counts as blank and shows every book.
        if (searchText.isBlank()) allBooks
        else {
            // Trimming and lowercasing both sides make the match case-insensitive: typing "  Mo "
            // becomes "mo" and matches the author "Mori".
            val q = searchText.trim().lowercase()
            allBooks.filter { book ->
                book.bookTitle.lowercase().contains(q) ||
                book.authorName.lowercase().contains(q)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // ── 搜索栏 ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surface)
                .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = colors.textPrimary)
            }

            // 搜索栏（搜索图标在左+输入框+清除按钮）
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(colors.card)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Search, null, modifier = Modifier.size(18.dp), tint = colors.textHint)
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.weight(1f)) {
                        // The hint is drawn in the same Box as the field, so it sits under the
                        // empty field and vanishes with the first character.
                        if (searchText.isEmpty()) {
                            Text("搜索书架中的书...", color = colors.textHint, fontSize = 14.sp)
                        }
                        BasicTextField(
                            value = searchText,
                            onValueChange = { searchText = it },
                            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                            textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp),
                            singleLine = true,
                            cursorBrush = SolidColor(colors.textPrimary)
                        )
                    }

                    if (searchText.isNotEmpty()) {
                        // The clear button appears only while there is text, and resetting the
                        // query brings back the full list.
                        IconButton(onClick = { searchText = "" }, modifier = Modifier.size(20.dp)) {
                            Icon(Icons.Filled.Close, "清除", modifier = Modifier.size(16.dp), tint = colors.textHint)
                        }
                    }
                }
            }

            Spacer(Modifier.width(8.dp))
        }

        // ── 内容 ──
        if (isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = colors.textHint, strokeWidth = 2.5.dp)
            }
        } else if (filteredBooks.isEmpty()) {
            // 无结果提示
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Separates a query with no matches from a shelf that has no books at all.
                Text(
                    text = if (searchText.isNotBlank()) "未找到相关书籍" else "书架中暂无书籍",
                    color = colors.textHint, fontSize = 15.sp
                )
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Rows are keyed by each item's uniqueKey rather than by position, so LazyColumn
                // needs these keys to be distinct within the filtered list.
                items(filteredBooks.size, key = { filteredBooks[it].uniqueKey }) { index ->
                    SearchResultRow(
                        item = filteredBooks[index],
                        onClick = { filteredBooks[index].let { onNavigateToReader(it.bookId, it.articleId, it.bookTitle) } }
                    )
                }
            }
        }
    }
}

/**
 * 搜索结果行
 * 封面+书名+作者+阅读位置
 */
@Composable
internal fun SearchResultRow(item: SearchBookItem, onClick: () -> Unit) {
    val colors = LocalAppColors.current

    // clickable comes before padding, so the whole padded row reacts to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // 封面图
        if (item.bookCover.isNotEmpty() && (item.bookCover.startsWith("http://") || item.bookCover.startsWith("https://"))) {
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(item.bookCover)
                    .crossfade(true)
                    .build(),
                contentDescription = item.bookTitle,
                modifier = Modifier.width(48.dp).height(64.dp).clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop
            )
        } else {
            // 占位封面
            Box(
                modifier = Modifier.width(48.dp).height(64.dp).clip(RoundedCornerShape(6.dp)).background(colors.card),
                contentAlignment = Alignment.Center
            ) {
                // Shows the first character of the title, and an empty title leaves the
                // placeholder blank.
                Text(item.bookTitle.take(1), color = colors.textHint, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.width(14.dp))

        Column(modifier = Modifier.weight(1f)) {
            // 书名
            Text(
                text = item.bookTitle,
                color = colors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            // 作者
            Text(
                text = item.authorName,
                color = colors.textSecondary,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(4.dp))
            // 读到的位置
            Text(
                text = "读到: ${item.articleTitle}",
                color = colors.textHint,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// ═══ 缓存 ═══

private fun loadSearchCache(prefs: SharedPreferences, gson: Gson): List<SearchBookItem> {
    // A missing key returns an empty list, just like a parse failure, so a corrupt cache behaves
    // as no cache.
    val json = prefs.getString(SEARCH_KEY_DATA, null) ?: return emptyList()
    return try {
        val type = object : TypeToken<List<SearchBookItem>>() {}.type
        // A null result from Gson is also turned into an empty list, so callers never receive
        // null.
        gson.fromJson(json, type) ?: emptyList()
    } catch (_: Exception) { emptyList() }
}

private suspend fun fetchSearchData(
    ctx: Context, prefs: SharedPreferences, gson: Gson, hasCache: Boolean
): List<SearchBookItem>? {
    return withContext(Dispatchers.IO) {
        try {
            // A missing stored version reads as an empty string.
            val cachedVer = prefs.getString(SEARCH_KEY_VER, "") ?: ""
            val params = mutableMapOf<String, Any>(
                "token" to UserSession.token,
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID
            )
            // The version and has_cache flag are sent only when a cached list exists and a version
            // is stored.
            if (hasCache && cachedVer.isNotEmpty()) {
                params["version"] = cachedVer
                params["has_cache"] = true
            }

            // A null response from bsPost ends the fetch with null.
            val response = bsPost("http://203.0.113.10:54726/api/app/an/a/api/bookshelf_search_data.php", params)
                ?: return@withContext null
            // Gson parses JSON numbers into Double, so the code is read as Double and then
            // converted; a missing or non-numeric code becomes -1 and counts as failure.
            val code = (response["code"] as? Double)?.toInt() ?: -1
            if (code != 0) return@withContext null

            val data = response["data"] as? Map<*, *> ?: return@withContext null
            // Only a literal false counts as unchanged, and it returns null so the caller keeps
            // its list and the stored cache is left alone; a missing flag goes on to parse.
            if (data["is_changed"] == false) return@withContext null

            // A missing version is stored as an empty string, so the next request will not send a
            // version because of the check above.
            val newVersion = data["version"] as? String ?: ""
            // A missing list becomes an empty list, which then replaces both the shown books and
            // the cache.
            val listRaw = data["list"] as? List<Map<String, Any?>> ?: emptyList()
            // Numeric ids arrive as Double and are converted to Int, with 0 when absent; text
            // fields fall back to an empty string.
            val books = listRaw.map { m ->
                SearchBookItem(
                    bookId = (m["book_id"] as? Double)?.toInt() ?: 0,
                    articleId = (m["article_id"] as? Double)?.toInt() ?: 0,
                    bookTitle = m["book_title"] as? String ?: "",
                    bookCover = m["book_cover"] as? String ?: "",
                    authorName = m["author_name"] as? String ?: "",
                    articleTitle = m["article_title"] as? String ?: "",
                    addTime = m["add_time"] as? String ?: ""
                )
            }

            // Version and data go into one editor so they are saved as a pair; apply writes them
            // without blocking this coroutine.
            prefs.edit()
                .putString(SEARCH_KEY_VER, newVersion)
                .putString(SEARCH_KEY_DATA, gson.toJson(books))
                .apply()

            books
        } catch (e: Exception) {
            // Any exception in the request or parsing is logged and turned into null, so the
            // screen keeps what it already shows.
            SecurityManager.devLog("fetchSearchData: ${e.message}")
            null
        }
    }
}

/**
 * Sends the params through SecureRequestHelper's blocking encrypted POST with its own log tag,
 * which is why fetchSearchData calls it on Dispatchers.IO.
 */
private fun bsPost(url: String, params: Map<String, Any?>): Map<String, Any?>? {
    return SecureRequestHelper.postEncryptedBlocking(
        url = url,
        params = params,
        options = SecureRequestHelper.Options(
            logTag = "bookshelfSearchPost"
        )
    )
}

/*
 * Shows the signed-in user's bookshelf as a paged list with a strip of groups above it. It also
 * has a groups tab for creating, editing and deleting groups, and a dialog that chooses which
 * titles each row shows. BookshelfScreen keeps all screen state in remembered Compose state and
 * starts coroutines on the main dispatcher. Each coroutine calls a suspend network function that
 * switches to the IO dispatcher, runs the blocking encrypted POST in bookshelfPost, and maps the
 * answer map into model objects. Page 1 and the group list load once on entry, and later pages
 * load when the list is scrolled to its end. Display settings are kept in a private
 * SharedPreferences file and read back on the next entry.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.AppRoute
import com.example.hutaoappv1.BookDetailRoute
import com.example.hutaoappv1.LoginRoute
import com.example.hutaoappv1.ReaderRoute
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.ui.reader.LastReadStore
import com.example.hutaoappv1.ui.theme.LocalAppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ═══════════════════════════════════════════
// 书架：书籍列表（分页）、分组条、分组管理、显示设置
// 列表：bookshelf_list.php；移出：bookshelf_operate.php；分组：bookshelf_group_*.php
// ═══════════════════════════════════════════

private const val API = "http://203.0.113.10:54726/api/app/an/a/api/"
/**
 * Page size sent with both the shelf list request and the group book list request, so it is how
 * many rows each scroll-triggered load can add.
 */
private const val BS_PAGE_SIZE = 20
/**
 * Name of the private SharedPreferences file that holds the show_book_title, show_article_title
 * and primary_text keys.
 */
private const val DISPLAY_PREF = "bookshelf_display_settings"

/** The bookshelf tab of MainApp. */
@Composable
fun BookshelfTab(nav: AppNavigator) {
    // Turns the screen's callbacks into pushed routes; the book detail route takes a Long, so the
    // Int book ID is widened here.
    BookshelfScreen(
        onNavigateToLogin = { nav.push(LoginRoute) },
        onNavigateToReader = { bookId, articleId, title -> nav.push(ReaderRoute(bookId, articleId, title)) },
        onNavigateToBookDetail = { bookId -> nav.push(BookDetailRoute(bookId.toLong())) },
        onNavigateToSearch = { nav.push(BookshelfSearchRoute) },
        onNavigateToGroupDetail = { groupId, groupName -> nav.push(GroupDetailRoute(groupId, groupName)) },
    )
}

/** Search my bookshelf. */
data object BookshelfSearchRoute : AppRoute {
    /**
     * Draws the shelf search screen; back pops this route and a chosen book opens the reader
     * route.
     */
    @Composable
    override fun Content(nav: AppNavigator) = BookshelfSearchScreen(
        onBack = { nav.pop() },
        onNavigateToReader = { bookId, articleId, title -> nav.push(ReaderRoute(bookId, articleId, title)) },
    )
}

/** The books of one bookshelf group. */
data class GroupDetailRoute(val groupId: Int, val groupName: String) : AppRoute {
    /**
     * The group ID and name travel in the route itself and are handed unchanged to
     * GroupDetailScreen.
     */
    @Composable
    override fun Content(nav: AppNavigator) = GroupDetailScreen(
        groupId = groupId,
        groupName = groupName,
        onBack = { nav.pop() },
        onNavigateToReader = { bookId, articleId, title -> nav.push(ReaderRoute(bookId, articleId, title)) },
    )
}

/**
 * The bookshelf screen: a login prompt when signed out, otherwise a top bar, a books/groups tab
 * row, the chosen tab's list, and the dialogs driven by the state below. All navigation goes out
 * through the callbacks, so the screen pushes no routes itself.
 */
@Composable
fun BookshelfScreen(
    onNavigateToLogin: () -> Unit,
    onNavigateToReader: (bookId: Int, articleId: Int, bookTitle: String) -> Unit,
    onNavigateToBookDetail: (bookId: Int) -> Unit,
    onNavigateToSearch: () -> Unit,
    onNavigateToGroupDetail: (groupId: Int, groupName: String) -> Unit,
) {
    val colors = LocalAppColors.current
    // Returns before any remember call below runs, so while signed out no state is created and
    // nothing is fetched.
    if (!UserSession.isLoggedIn) {
        Column(
            modifier = Modifier.fillMaxSize().background(colors.background),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text("登录后查看你的书架", color = colors.textSecondary, fontSize = 15.sp)
            Spacer(Modifier.height(16.dp))
            Button(onClick = onNavigateToLogin, content = `ComposableSingletons$BookshelfScreenKt`.loginNowButtonText)
        }
        return
    }

    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Coroutines started from this scope are cancelled when the screen leaves composition, which
    // also drops any request still waiting for its answer.
    val scope = rememberCoroutineScope()
    // Remembered so the preferences object is looked up once; it supplies the initial display
    // settings and is written when the settings dialog saves.
    val prefs = remember { context.getSharedPreferences(DISPLAY_PREF, Context.MODE_PRIVATE) }

    // Rows of every page fetched so far, in page order.
    val books = remember { mutableStateOf(listOf<BookshelfItem>()) }
    // Stays 0 until the first page arrives, which keeps the scroll trigger below idle until then;
    // afterwards it is the last page loaded.
    var currentPage by remember { mutableIntStateOf(0) }
    // Starts at 1 and is replaced by each page's total, which fetchBookshelfPage never reports
    // below 1.
    var totalPages by remember { mutableIntStateOf(1) }
    // True while a page request runs; loadPage drops calls made meanwhile, and the footer shows
    // its spinner.
    var isLoading by remember { mutableStateOf(false) }
    val groups = remember { mutableStateOf(listOf<BookshelfGroup>()) }
    // 0 is the books tab, 1 the groups tab.
    var selectedTab by remember { mutableIntStateOf(0) }

    val isEditModeState = remember { mutableStateOf(false) }
    // Selected rows by uniqueKey, so a selection survives new pages being appended.
    val selectedKeysState = remember { mutableStateOf(setOf<String>()) }
    // Built once from the preferences file; the defaults show both titles, with the book title as
    // the primary line.
    val displaySettingsState = remember {
        mutableStateOf(
            BookshelfDisplaySettings(
                showBookTitle = prefs.getBoolean("show_book_title", true),
                showArticleTitle = prefs.getBoolean("show_article_title", true),
                primaryText = prefs.getString("primary_text", "book") ?: "book",
            )
        )
    }
    // The row whose long-press menu is open; the menu needs both this and the flag below.
    val longPressItemState = remember { mutableStateOf<BookshelfItem?>(null) }
    val showLongPressMenuState = remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }

    // 分组管理的状态
    val revealedGroupId = remember { mutableIntStateOf(-1) }
    // A group here opens the delete confirmation for it; null means no dialog.
    val showDeleteDialog = remember { mutableStateOf<BookshelfGroup?>(null) }
    // A group here opens the edit dialog for it; null means no dialog.
    val showEditDialog = remember { mutableStateOf<BookshelfGroup?>(null) }
    var showCreateDialog by remember { mutableStateOf(false) }
    // The group the picker was opened for, read when the picker returns.
    val coverTargetGroup = remember { mutableStateOf<BookshelfGroup?>(null) }
    val isUploadingCover = remember { mutableStateOf(false) }
    // PickVisualMedia hands back null when the user cancels, and then nothing happens; the upload
    // also needs a target group.
    val coverGalleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val target = coverTargetGroup.value
        if (uri != null && target != null) {
            // Set before the coroutine starts and handed to uploadCroppedCover along with the
            // group ID and the picked URI.
            isUploadingCover.value = true
            scope.launch(Dispatchers.Main) {
                uploadCroppedCover(context, target.groupId, uri, isUploadingCover)
                // The group list is fetched again whatever the upload's outcome; a failed fetch
                // keeps the old list.
                groups.value = fetchBookshelfGroups() ?: groups.value
            }
        }
    }

    // Short toast on the screen's context, used for every server message below.
    fun toast(message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

    // Loads one shelf page. Page 1 replaces the list and later pages are appended. The isLoading
    // guard means at most one request runs at a time, and a call made meanwhile is dropped rather
    // than queued.
    fun loadPage(page: Int) {
        if (isLoading) return
        isLoading = true
        scope.launch(Dispatchers.Main) {
            val result = fetchBookshelfPage(page)
            // A failed request leaves the list and the page counters as they were and only clears
            // isLoading.
            if (result != null) {
                // distinctBy keeps the first copy of a key, so a book the server repeats across
                // pages appears once. The LazyColumn below uses uniqueKey as its item key, and
                // Compose throws on duplicate keys. Example: page 1 holding a,b and page 2 holding
                // b,c gives a,b,c.
                books.value = if (page == 1) result.list else (books.value + result.list).distinctBy { it.uniqueKey }
                // fetchBookshelfPage never reports a page below the one requested, so this always
                // moves forward after a successful load.
                currentPage = result.currentPage
                totalPages = result.totalPages
            }
            isLoading = false
        }
    }

    // Replaces the group list only when the fetch succeeds; a failed fetch keeps what is shown.
    fun reloadGroups() {
        scope.launch(Dispatchers.Main) { fetchBookshelfGroups()?.let { groups.value = it } }
    }

    // Removes books one request at a time with operate type 2, in list order. Only rows the server
    // confirmed leave the local list and the selection; failed ones stay. The toast shows the last
    // request's message, so with several books an earlier failure message is replaced. The default
    // text shows only when items is empty. Edit mode ends once at least one book was removed.
    fun removeBooks(items: List<BookshelfItem>) {
        scope.launch(Dispatchers.Main) {
            var message = "移出失败"
            val removed = mutableSetOf<String>()
            for (item in items) {
                val (ok, msg) = operateBookshelf(item.bookId, item.articleId, 2)
                message = msg
                if (ok) removed += item.uniqueKey
            }
            // The list is filtered locally instead of being reloaded, so the page counters stay as
            // they were.
            books.value = books.value.filterNot { it.uniqueKey in removed }
            selectedKeysState.value = selectedKeysState.value - removed
            if (removed.isNotEmpty()) isEditModeState.value = false
            toast(message)
        }
    }

    // Runs once when the signed-in screen enters composition; the page and the group list load in
    // two coroutines that do not wait for each other.
    LaunchedEffect(Unit) {
        loadPage(1)
        reloadGroups()
    }

    // 列表滚动到底部时加载下一页
    val listState = rememberLazyListState()
    // derivedStateOf recomputes only when the layout info it reads changes, so the effect below
    // restarts only when the at-end flag flips. The last item counts too, which is the footer, or
    // the group strip when there are groups but no books.
    val reachBottom by remember {
        derivedStateOf {
            // With no visible items this is 0, and an empty list has a total of 0, so the check is
            // true; currentPage 0 keeps that from loading anything.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // Example: a group strip, 20 books and the footer make 22 items, so the flag turns
            // true once index 21, the footer, is laid out.
            last >= listState.layoutInfo.totalItemsCount - 1
        }
    }
    LaunchedEffect(reachBottom, currentPage, totalPages) {
        // Loads the next page only after a first page has arrived and while pages remain. Example:
        // at page 1 of 3 it loads page 2, while at 3 of 3 the range 1 until 3 excludes 3 and
        // loading stops. A failed load changes none of the keys, so it is tried again only when
        // the flag changes.
        if (reachBottom && currentPage in 1 until totalPages) loadPage(currentPage + 1)
    }

    // Opens the chapter last read on this device when it knows one, else the shelf's own chapter.
    val navigateWithLocalOverride: (Int, Int, String) -> Unit = { bookId, articleId, bookTitle ->
        val local = LastReadStore.getArticleId(bookId)
        onNavigateToReader(bookId, if (local > 0) local else articleId, bookTitle)
    }

    Column(Modifier.fillMaxSize().background(colors.background)) {
        // ── 顶栏 ──
        Row(
            modifier = Modifier.fillMaxWidth().background(colors.surface).padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("我的书架", color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onNavigateToSearch) {
                Icon(Icons.Filled.Search, contentDescription = "搜索书架", tint = colors.textPrimary)
            }
            IconButton(onClick = { showSettings = true }) {
                Icon(Icons.Filled.Settings, contentDescription = "显示设置", tint = colors.textPrimary)
            }
            // The manage button appears only on the books tab; every toggle, on or off, empties
            // the selection.
            if (selectedTab == 0) {
                TextButton(onClick = {
                    isEditModeState.value = !isEditModeState.value
                    selectedKeysState.value = emptySet()
                }) { Text(if (isEditModeState.value) "完成" else "管理", color = colors.textPrimary) }
            }
        }
        TabRow(selectedTabIndex = selectedTab, containerColor = colors.surface, contentColor = colors.textPrimary) {
            Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 }, text = { Text("书籍") })
            // Leaving for the groups tab ends edit mode, which hides the bottom remove bar; the
            // selection is cleared the next time manage is pressed.
            Tab(selected = selectedTab == 1, onClick = { selectedTab = 1; isEditModeState.value = false }, text = { Text("分组") })
        }

        if (selectedTab == 0) {
            Box(Modifier.weight(1f)) {
                // Drawn beneath the list in the same Box, and only when no rows are loaded and no
                // request runs, so a failed first load also ends here.
                if (books.value.isEmpty() && !isLoading) {
                    Text("书架空空如也，去书城看看吧", color = colors.textHint, fontSize = 15.sp, modifier = Modifier.align(Alignment.Center))
                }
                // The row builder and the key lambda both read this one snapshot, so keys and rows
                // come from the same list during a composition.
                val bookItems = books.value
                val content = BookshelfItemContent(
                    items = bookItems,
                    haptic = haptic,
                    navigateWithLocalOverride = navigateWithLocalOverride,
                    colors = colors,
                    isEditModeState = isEditModeState,
                    selectedKeysState = selectedKeysState,
                    displaySettingsState = displaySettingsState,
                    longPressItemState = longPressItemState,
                    showLongPressMenuState = showLongPressMenuState,
                )
                val groupStrip = BookshelfGroupItemContent(groups.value, onNavigateToGroupDetail)
                LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    // The strip is its own list item with a fixed key, so it scrolls away with the
                    // books and counts toward the end-of-list check.
                    if (groups.value.isNotEmpty()) {
                        item(key = "group_strip") {
                            LazyRow(
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Group IDs serve as keys; fetchBookshelfGroups drops any group
                                // whose ID is 0 or less or whose name is blank.
                                items(groups.value.size, key = { groups.value[it].groupId }) { index -> groupStrip(this, index) }
                            }
                        }
                    }
                    items(bookItems.size, key = { bookItems[it].uniqueKey }) { index -> content(this, index) }
                    // No footer is added on an empty shelf, so the empty text stands alone.
                    if (bookItems.isNotEmpty()) {
                        item(key = "footer") {
                            // The order matters: a running request shows the loading text first,
                            // then remaining pages prompt for a swipe, and the end text shows only
                            // once currentPage has reached totalPages.
                            when {
                                isLoading -> `ComposableSingletons$BookshelfScreenKt`.loadingMoreFooter(this)
                                currentPage < totalPages -> `ComposableSingletons$BookshelfScreenKt`.swipeUpForMoreFooter(this)
                                else -> `ComposableSingletons$BookshelfScreenKt`.noMoreFooter(this)
                            }
                        }
                    }
                }
            }
            // Bottom bar for edit mode; its remove button is disabled while nothing is selected.
            if (isEditModeState.value) {
                Row(
                    modifier = Modifier.fillMaxWidth().background(colors.surface).padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("已选 ${selectedKeysState.value.size} 本", color = colors.textSecondary, modifier = Modifier.weight(1f))
                    // Removes the selected books in their current list order; selected keys whose
                    // rows are no longer in the list are ignored.
                    TextButton(
                        onClick = { removeBooks(books.value.filter { it.uniqueKey in selectedKeysState.value }) },
                        enabled = selectedKeysState.value.isNotEmpty(),
                        content = `ComposableSingletons$BookshelfScreenKt`.removeButtonText,
                    )
                }
            }
        } else {
            // The groups tab lists every group and ends with a button that opens the create
            // dialog.
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                items(groups.value.size, key = { groups.value[it].groupId }) { index ->
                    GroupItemContent(
                        group = groups.value[index],
                        revealedGroupId = revealedGroupId,
                        showDeleteDialog = showDeleteDialog,
                        showEditDialog = showEditDialog,
                        coverTargetGroup = coverTargetGroup,
                        coverGalleryLauncher = coverGalleryLauncher,
                        onNavigateToGroupDetail = onNavigateToGroupDetail,
                        colors = colors,
                        haptic = haptic,
                    )
                }
                item(key = "create_group") {
                    TextButton(onClick = { showCreateDialog = true }, modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        Text("+ 新建分组", color = colors.textPrimary)
                    }
                }
            }
        }
    }

    // ── 长按菜单：移出书架 / 加入分组 / 书籍详情 ──
    val longPressItem = longPressItemState.value
    // The menu needs both a flag and a row, and close clears both, so an old row is never shown
    // again.
    if (showLongPressMenuState.value && longPressItem != null) {
        val close = { showLongPressMenuState.value = false; longPressItemState.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(longPressItem.bookTitle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            text = {
                Column {
                    // close runs first, but longPressItem was captured as a local val, so the
                    // removal still gets the row.
                    TextButton(onClick = { close(); removeBooks(listOf(longPressItem)) }, content = `ComposableSingletons$BookshelfScreenKt`.removeFromShelfButtonContent)
                    TextButton(onClick = { close(); onNavigateToBookDetail(longPressItem.bookId) }) { Text("书籍详情", color = colors.textPrimary) }
                    // One entry per known group, so a group that the last successful reloadGroups
                    // did not return can't be picked.
                    groups.value.forEach { group ->
                        TextButton(onClick = {
                            close()
                            scope.launch(Dispatchers.Main) {
                                // Only the row's article ID is sent. The success flag is ignored:
                                // the message is shown either way, and the group list is fetched
                                // again so the strip's book counts follow the server.
                                val (_, msg) = addBooksToGroup(group.groupId, listOf(longPressItem.articleId))
                                toast(msg)
                                reloadGroups()
                            }
                        }) { Text("加入分组「${group.groupName}」", color = colors.textPrimary) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = close) { Text("取消") } },
        )
    }

    if (showSettings) {
        // Saving updates the in-memory settings first, so rows redraw at once, then writes the
        // three keys with apply, which stores them without waiting.
        BookshelfSettingsDialog(
            settings = displaySettingsState.value,
            onDismiss = { showSettings = false },
            onSave = { settings ->
                displaySettingsState.value = settings
                prefs.edit()
                    .putBoolean("show_book_title", settings.showBookTitle)
                    .putBoolean("show_article_title", settings.showArticleTitle)
                    .putString("primary_text", settings.normalizedPrimaryText)
                    .apply()
                showSettings = false
            },
        )
    }

    // ── 分组：新建 / 编辑 / 删除 ──
    if (showCreateDialog) {
        // A null group ID sends the create request. The dialog stays open on failure, keeping what
        // was typed, and closes and reloads the groups only on success.
        GroupEditDialog(initial = null, onDismiss = { showCreateDialog = false }) { name, desc ->
            scope.launch(Dispatchers.Main) {
                val (ok, msg) = saveBookshelfGroup(null, name, desc)
                toast(msg)
                if (ok) { showCreateDialog = false; reloadGroups() }
            }
        }
    }
    // Same flow for editing, with the group's ID choosing the update request.
    showEditDialog.value?.let { group ->
        GroupEditDialog(initial = group, onDismiss = { showEditDialog.value = null }) { name, desc ->
            scope.launch(Dispatchers.Main) {
                val (ok, msg) = saveBookshelfGroup(group.groupId, name, desc)
                toast(msg)
                if (ok) { showEditDialog.value = null; reloadGroups() }
            }
        }
    }
    // The confirmation closes before the request. On success the group is dropped from the local
    // list without a refetch; on failure the list stays and the toast gives the server's message.
    showDeleteDialog.value?.let { group ->
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = null },
            title = { Text("删除分组") },
            text = { Text("确定删除分组「${group.groupName}」吗？分组内的书籍不会移出书架。") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog.value = null
                    scope.launch(Dispatchers.Main) {
                        val (ok, msg) = bookshelfGroupCall("bookshelf_group_delete.php", mapOf("group_id" to group.groupId))
                        toast(msg)
                        if (ok) groups.value = groups.value.filterNot { it.groupId == group.groupId }
                    }
                }) { Text("删除", color = androidx.compose.ui.graphics.Color(0xFFE53935)) }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = null }) { Text("取消") } },
        )
    }
}

/** One book on the shelf: cover, the titles the display settings ask for, author; a check box in edit mode. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun BookshelfListRow(
    item: BookshelfItem,
    isEditMode: Boolean,
    isSelected: Boolean,
    displaySettings: BookshelfDisplaySettings,
    onClick: () -> Unit,
    onNavigate: () -> Unit,
    onLongPress: () -> Unit,
) {
    val colors = LocalAppColors.current
    // Builds the one or two title lines. A title that is turned off becomes null and is dropped,
    // as is a blank one, so the second line can move up. Example: both shown with primary
    // "article" gives article then book title; book title hidden gives only the article title; a
    // blank article title leaves only the book title.
    val titles = buildList {
        val book = item.bookTitle.takeIf { displaySettings.showBookTitle }
        val article = item.articleTitle.takeIf { displaySettings.showArticleTitle }
        if (displaySettings.normalizedPrimaryText == "article") { add(article); add(book) } else { add(book); add(article) }
    }.filterNotNull().filter { it.isNotBlank() }
    // A tap toggles selection in edit mode and opens the book otherwise; a long press always calls
    // onLongPress, even in edit mode.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .combinedClickable(onClick = { if (isEditMode) onClick() else onNavigate() }, onLongClick = onLongPress)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isEditMode) {
            // The check box and the row both call onClick, so tapping either toggles the same
            // selection.
            Checkbox(checked = isSelected, onCheckedChange = { onClick() }, modifier = Modifier.size(32.dp))
            Spacer(Modifier.width(8.dp))
        }
        Box(
            modifier = Modifier.width(48.dp).height(64.dp).clip(RoundedCornerShape(6.dp)).background(colors.card),
            contentAlignment = Alignment.Center,
        ) {
            // The cover area shows the first character of the book title; an empty title leaves it
            // blank.
            Text(item.bookTitle.take(1), color = colors.textHint, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            titles.firstOrNull()?.let {
                Text(it, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            titles.getOrNull(1)?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, color = colors.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Author and reading progress share one line joined by " · ". Progress shows only when
            // above 0, and blank parts are dropped. Example: author "A" with progress 35 gives "A
            // · 已读 35%"; no author with progress 0 gives an empty line.
            Spacer(Modifier.height(4.dp))
            Text(
                text = listOf(item.authorName, if (item.readProgress > 0) "已读 ${item.readProgress}%" else "").filter { it.isNotBlank() }.joinToString(" · "),
                color = colors.textHint, fontSize = 12.sp, maxLines = 1,
            )
        }
    }
}

/** One group of the strip above the shelf. */
@Composable
internal fun GroupStripRow(group: BookshelfGroup, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    // The whole card is the click target; the name is cut to one line and the count is the
    // server's book_count.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(colors.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(group.groupName, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        Text("${group.bookCount} 本", color = colors.textHint, fontSize = 11.sp)
    }
}

/**
 * Footer text for the shelf list, with a small spinner before it while a page is loading.
 */
@Composable
internal fun BookshelfPagingFooter(text: String, isLoading: Boolean = false) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = colors.textHint)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, color = colors.textHint, fontSize = 13.sp)
    }
}

/** Turning one title off keeps the other on, and the one left on becomes the primary line. */
internal fun bookshelfSettingsDialogSetShowBookTitle(
    showBookTitle: MutableState<Boolean>,
    showArticleTitle: MutableState<Boolean>,
    primaryText: MutableState<String>,
    value: Boolean,
) {
    // Example: with both titles on, switching the book title off forces the article title on and
    // makes it primary; switching the book title back on changes nothing else. Together with
    // setShowArticleTitle this keeps at least one title on.
    showBookTitle.value = value
    if (!value) {
        showArticleTitle.value = true
        primaryText.value = "article"
    }
}

/**
 * Mirror of the book title rule: switching the article title off forces the book title on and
 * makes it the primary line.
 */
internal fun setShowArticleTitle(
    showArticleTitle: MutableState<Boolean>,
    showBookTitle: MutableState<Boolean>,
    primaryText: MutableState<String>,
    checked: Boolean,
) {
    showArticleTitle.value = checked
    if (!checked) {
        showBookTitle.value = true
        primaryText.value = "book"
    }
}

/**
 * Edits the display settings on local copies; only the confirm button passes them to onSave, and
 * cancel or dismiss drops them.
 */
@Composable
private fun BookshelfSettingsDialog(
    settings: BookshelfDisplaySettings,
    onDismiss: () -> Unit,
    onSave: (BookshelfDisplaySettings) -> Unit,
) {
    // remember without keys takes these values on first composition; the dialog leaves composition
    // when closed, so each opening starts from the saved settings.
    val showBookTitle = remember { mutableStateOf(settings.showBookTitle) }
    val showArticleTitle = remember { mutableStateOf(settings.showArticleTitle) }
    val primaryText = remember { mutableStateOf(settings.normalizedPrimaryText) }
    val onBookTitle = remember { BookshelfSettingsShowBookTitleAction(showBookTitle, showArticleTitle, primaryText) }
    // Remembered so the same listener object reaches the Switch on every recomposition.
    val onArticleTitle = remember {
        { checked: Boolean -> setShowArticleTitle(showArticleTitle, showBookTitle, primaryText, checked) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("书架显示设置") },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("显示书名", modifier = Modifier.weight(1f))
                    Switch(checked = showBookTitle.value, onCheckedChange = onBookTitle)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("显示章节名", modifier = Modifier.weight(1f))
                    Switch(checked = showArticleTitle.value, onCheckedChange = onArticleTitle)
                }
                // The primary choice is offered only when both lines show; with one line, the
                // switch rules have already set it.
                if (showBookTitle.value && showArticleTitle.value) {
                    Spacer(Modifier.height(8.dp))
                    Text("主标题")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = primaryText.value == "book", onClick = { primaryText.value = "book" })
                        Text("书名")
                        Spacer(Modifier.width(12.dp))
                        RadioButton(selected = primaryText.value == "article", onClick = { primaryText.value = "article" })
                        Text("章节名")
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(BookshelfDisplaySettings(showBookTitle.value, showArticleTitle.value, primaryText.value))
            }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** Create (initial null) or edit a group: name and an optional description. */
@Composable
internal fun GroupEditDialog(initial: BookshelfGroup?, onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    // The fields start from the group being edited, or empty for a new one; the dialog is built
    // afresh each time it is shown.
    var name by remember { mutableStateOf(initial?.groupName ?: "") }
    var desc by remember { mutableStateOf(initial?.groupDesc ?: "") }
    // Save is enabled only for a non-blank name and passes the name and description trimmed;
    // closing after save is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) "新建分组" else "编辑分组") },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true,
                    label = `ComposableSingletons$GroupDetailScreenKt`.groupNameLabel)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = desc, onValueChange = { desc = it },
                    label = `ComposableSingletons$GroupDetailScreenKt`.groupDescriptionLabel)
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(name.trim(), desc.trim()) }, enabled = name.isNotBlank(),
                content = `ComposableSingletons$GroupDetailScreenKt`.saveButtonText)
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

// ═══ 网络 ═══

private fun bookshelfPost(name: String, params: Map<String, Any?>): Map<String, Any?>? =
    SecureRequestHelper.postEncryptedBlocking(
        url = API + name,
        params = mapOf(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
        ) + params,
        options = SecureRequestHelper.Options(logTag = "bookshelfPost"),
    )

/**
 * Reads a number from the answer map. Numbers are truncated to Int and numeric strings go through
 * Double first, so "3.7" becomes 3; null, other types and unparsable strings give 0.
 */
private fun Any?.asInt(): Int = (this as? Number)?.toInt() ?: (this as? String)?.toDoubleOrNull()?.toInt() ?: 0

/**
 * Only real strings pass; null or a number becomes "", so a title sent as a number arrives empty.
 */
private fun Any?.asText(): String = this as? String ?: ""

/** A call whose answer is only success and message. */
internal suspend fun bookshelfGroupCall(name: String, params: Map<String, Any?>): Pair<Boolean, String> =
    withContext(Dispatchers.IO) {
        // A null answer from the blocking post becomes the network error message. Success needs a
        // code that is present and equals 0; a missing code would read as 0 through asInt, so it
        // is also checked for null. The server's message is returned either way, with a default
        // when it sends none.
        val result = bookshelfPost(name, params) ?: return@withContext false to "网络错误"
        (result["code"].asInt() == 0 && result["code"] != null) to (result["message"] as? String ?: "操作失败")
    }

/** bookshelf_operate.php: operateType 1 adds, 2 removes. */
internal suspend fun operateBookshelf(bookId: Int, articleId: Int, operateType: Int): Pair<Boolean, String> =
    bookshelfGroupCall("bookshelf_operate.php", mapOf("book_id" to bookId, "article_id" to articleId, "operate_type" to operateType))

/**
 * Adds articles to a group by article ID in one request; the whole list goes as a single parameter
 * value.
 */
internal suspend fun addBooksToGroup(groupId: Int, articleIds: List<Int>): Pair<Boolean, String> =
    bookshelfGroupCall("bookshelf_group_book_add.php", mapOf("group_id" to groupId, "article_ids" to articleIds))

/**
 * A null group ID creates a group; otherwise the given group's name and description are updated.
 */
internal suspend fun saveBookshelfGroup(groupId: Int?, name: String, desc: String): Pair<Boolean, String> =
    if (groupId == null) bookshelfGroupCall("bookshelf_group_create.php", mapOf("group_name" to name, "group_desc" to desc))
    else bookshelfGroupCall("bookshelf_group_update.php", mapOf("group_id" to groupId, "group_name" to name, "group_desc" to desc))

/**
 * Fetches one shelf page on the IO dispatcher. Null means the request failed, the code was not 0,
 * or data was missing. List entries that are not maps are skipped, and missing fields become 0 or
 * "".
 */
internal suspend fun fetchBookshelfPage(page: Int): BsResult? = withContext(Dispatchers.IO) {
    val result = bookshelfPost("bookshelf_list.php", mapOf("page" to page, "page_size" to BS_PAGE_SIZE)) ?: return@withContext null
    if (result["code"] == null || result["code"].asInt() != 0) return@withContext null
    val data = result["data"] as? Map<*, *> ?: return@withContext null
    val list = (data["list"] as? List<*>).orEmpty().mapNotNull { it as? Map<*, *> }.map { m ->
        BookshelfItem(
            bookId = m["book_id"].asInt(),
            articleId = m["article_id"].asInt(),
            bookTitle = m["book_title"].asText(),
            bookAbstract = m["book_abstract"].asText(),
            bookCover = m["book_cover"].asText(),
            authorName = m["author_name"].asText(),
            articleTitle = m["article_title"].asText(),
            readProgress = m["read_progress"].asInt(),
            addTime = m["add_time"].asText(),
        )
    }
    // The reported page is never below the requested one and the total is never below 1. Example:
    // page 2 requested with no current_page in the answer reads 0, raised to 2, so paging still
    // moves on; a total_pages of "0" becomes 1.
    BsResult(list, data["current_page"].asInt().coerceAtLeast(page), data["total_pages"].asInt().coerceAtLeast(1))
}

/**
 * Fetches all groups with no paging. Null means failure, so callers keep what they show, while an
 * empty list is a real answer and replaces it.
 */
internal suspend fun fetchBookshelfGroups(): List<BookshelfGroup>? = withContext(Dispatchers.IO) {
    val result = bookshelfPost("bookshelf_group_list.php", emptyMap()) ?: return@withContext null
    if (result["code"] == null || result["code"].asInt() != 0) return@withContext null
    val data = result["data"] as? Map<*, *> ?: return@withContext null
    (data["list"] as? List<*>).orEmpty().mapNotNull { it as? Map<*, *> }.map { m ->
        BookshelfGroup(
            groupId = m["group_id"].asInt(),
            groupName = m["group_name"].asText(),
            groupDesc = m["group_desc"].asText(),
            groupCover = m["group_cover"].asText(),
            coverUrl = m["cover_url"].asText(),
            groupColor = m["group_color"].asText(),
            sort = m["sort"].asInt(),
            isPublic = m["is_public"].asInt(),
            bookCount = m["book_count"].asInt(),
        )
    }.filter { it.groupId > 0 && it.groupName.isNotBlank() }
}

/**
 * Fetches one page of a group's books; the pair holds the rows and the total page count, which is
 * at least 1. The server's current page is not read.
 */
internal suspend fun fetchGroupBooks(groupId: Int, page: Int): Pair<List<GroupBookItem>, Int>? = withContext(Dispatchers.IO) {
    val result = bookshelfPost("bookshelf_group_book_list.php", mapOf("group_id" to groupId, "page" to page, "page_size" to BS_PAGE_SIZE))
        ?: return@withContext null
    if (result["code"] == null || result["code"].asInt() != 0) return@withContext null
    val data = result["data"] as? Map<*, *> ?: return@withContext null
    val list = (data["list"] as? List<*>).orEmpty().mapNotNull { it as? Map<*, *> }.map { m ->
        GroupBookItem(
            articleId = m["article_id"].asInt(),
            bookId = m["book_id"].asInt(),
            bookTitle = m["book_title"].asText(),
            bookAbstract = m["book_abstract"].asText(),
            bookCover = m["book_cover"].asText(),
            authorName = m["author_name"].asText(),
            articleTitle = m["article_title"].asText(),
            lastArticleId = m["last_article_id"].asInt(),
            lastArticleTitle = m["last_article_title"].asText(),
            sort = m["sort"].asInt(),
            addTime = m["add_time"].asText(),
        )
    }
    list to data["total_pages"].asInt().coerceAtLeast(1)
}

/** The picked image, Base64, or null when it can't be read. */
internal fun coverUriToBase64(context: Context, uri: android.net.Uri): String? = try {
    // Reads the whole image into memory, then encodes it with NO_WRAP so the string has no line
    // breaks. A null stream gives null.
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?.let { android.util.Base64.encodeToString(it, android.util.Base64.NO_WRAP) }
} catch (_: Exception) {
    // Any exception while opening or reading also gives null, so a caller only needs to check for
    // null.
    null
}

/** Uploads a group cover; the new cover URL, or null on failure. */
internal suspend fun uploadGroupCover(context: Context, groupId: Int, base64: String): String? = withContext(Dispatchers.IO) {
    // Sends the Base64 image as "cover" together with the group ID. The result is null on a failed
    // request, a code other than 0, or a missing or blank cover_url.
    val result = bookshelfPost("bookshelf_group_cover.php", mapOf("group_id" to groupId, "cover" to base64)) ?: return@withContext null
    if (result["code"] == null || result["code"].asInt() != 0) return@withContext null
    ((result["data"] as? Map<*, *>)?.get("cover_url") as? String)?.takeIf { it.isNotBlank() }
}

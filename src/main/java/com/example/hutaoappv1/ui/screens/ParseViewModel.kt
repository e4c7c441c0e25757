/*
 * Keeps the Compose state for a search-and-parse screen: the query text with debounced
 * suggestions, hot keywords and a home feed that show a cached copy first and are then refreshed
 * from the network, and a parse flow that sends user input to a backend and acts on the result
 * type. A result can become a navigation signal, a collecting countdown that ends in a re-parse,
 * or a tabbed search across several sources. Per-source search state lives in one immutable map
 * that is replaced whole on every change. Jobs for parsing, source search, the countdown and
 * suggestions are cancelled before they are replaced, so only the latest one writes state. Network
 * helpers run on the IO dispatcher and read loosely typed maps, where every numeric field is read
 * as Double and then converted.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.BookDetail
import com.example.hutaoappv1.data.model.ChapterInfo
import com.example.hutaoappv1.data.model.HomeBbsFeed
import com.example.hutaoappv1.data.model.HomeBbsFeedStore
import com.example.hutaoappv1.data.model.HomeBbsSectionConfig
import com.example.hutaoappv1.data.model.HomeHotPostItem
import com.example.hutaoappv1.data.model.HomeHotSearchStore
import com.example.hutaoappv1.data.model.HomeNoticeItem
import com.example.hutaoappv1.data.model.ParseResult
import com.example.hutaoappv1.data.model.ParseResultType
import com.example.hutaoappv1.data.model.ParseSearchHistoryEntry
import com.example.hutaoappv1.data.model.ParseSearchHistoryStore
import com.example.hutaoappv1.data.model.SearchSource
import com.example.hutaoappv1.data.model.SourceSearchState
import com.example.hutaoappv1.data.model.UnifiedSearchItem
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.data.model.ZhihuSearchItem
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ParseViewModel : ViewModel() {

    private val gson = Gson()

    /**
     * Besides user typing, a SEARCH_TITLE parse result also writes the server's title back into
     * this field.
     */
    var searchQuery by mutableStateOf("")
        private set
    var hotSearches by mutableStateOf<List<String>>(emptyList())
        private set
    var isLoadingHotSearch by mutableStateOf(false)
        private set
    var homeBbsFeed by mutableStateOf<HomeBbsFeed?>(null)
        private set
    var isLoadingHomeBbsFeed by mutableStateOf(false)
        private set
    var suggestions by mutableStateOf<List<String>>(emptyList())
        private set
    var isLoadingSuggestions by mutableStateOf(false)
        private set
    var isParsing by mutableStateOf(false)
        private set
    var parseError by mutableStateOf<String?>(null)
        private set
    /**
     * A non-null value acts as a one-shot navigation signal for the UI. consumeNavigation clears
     * it, and doParse clears it before each request.
     */
    var parseResult by mutableStateOf<ParseResult?>(null)
        private set
    var collectingBookTitle by mutableStateOf<String?>(null)
        private set
    /**
     * The value comes from the server, or is 300 when the server sends none.
     * startCollectingCountdown lowers it by one each second.
     */
    var collectingRemainingSeconds by mutableStateOf(0)
        private set
    /**
     * Shared by parseZhihuArticle and parseSourceItem. parseSourceItem will not start while it is
     * true, so only one source item is parsed at a time.
     */
    var isParsingArticle by mutableStateOf(false)
        private set

    /**
     * Built by sourceItemKey for the item being parsed, so the UI can show progress on that one
     * row only.
     */
    private var parsingSourceItemKey by mutableStateOf<String?>(null)

    /**
     * True only while an item parse is running and the item's key equals the stored one. Two rows
     * with identical fields therefore both report true.
     */
    fun isParsingSourceItem(item: UnifiedSearchItem): Boolean {
        return isParsingArticle && parsingSourceItemKey == sourceItemKey(item)
    }

    private fun containsUrl(text: String): Boolean {
        return Regex("https?://|www\\.|\\.[a-z]{2,}/", RegexOption.IGNORE_CASE).containsMatchIn(text)
    }

    var isSearchExpanded by mutableStateOf(false)
        private set

    var searchHistory by mutableStateOf<List<ParseSearchHistoryEntry>>(emptyList())
        private set
    var showSourceTabs by mutableStateOf(false)
        private set
    var selectedSource by mutableStateOf(SearchSource.ZHIHU)
        private set
    /**
     * Starts with one fresh SourceSearchState per enum entry. updateSourceState and selectSource
     * use !! and rely on every entry being present.
     */
    var sourceStates by mutableStateOf<Map<SearchSource, SourceSearchState>>(
        SearchSource.entries.associateWith { SourceSearchState(it) }
    )
        private set

    /**
     * collectingJob, sourceSearchJob and parseJob are each cancelled before being reassigned, so
     * an older run cannot overwrite newer state.
     */
    private var collectingJob: Job? = null
    private var sourceSearchJob: Job? = null
    private var parseJob: Job? = null
    /**
     * The keyword reused by selectSource and loadMoreForSource. It is set only on the non-URL
     * keyword branches of doParse and reset by clearSearch.
     */
    private var lastKeywordSearch = ""

    /**
     * Debounces suggestions. Each change cancels the pending job, and a request is sent only after
     * 350 ms without another change. Typing "a" then "ab" within that time fetches suggestions for
     * "ab" only. A blank query clears the suggestions and sends no request.
     */
    fun updateSearchQuery(query: String) {
        searchQuery = query
        parseError = null
        suggestJob?.cancel()
        if (query.isBlank()) {
            suggestions = emptyList()
            return
        }
        suggestJob = viewModelScope.launch {
            delay(350)
            fetchSearchSuggestions(query)
        }
    }

    /**
     * Hot searches load only when the list is still empty, so reopening the search box does not
     * refetch.
     */
    fun onSearchExpandedChange(expanded: Boolean) {
        isSearchExpanded = expanded
        if (expanded && hotSearches.isEmpty()) {
            refreshHotSearchesPreferCache()
        }
    }

    /**
     * The loading check prevents a second request while one is in flight.
     */
    fun loadHotSearchesIfNeeded() {
        if (hotSearches.isEmpty() && !isLoadingHotSearch) {
            refreshHotSearchesPreferCache()
        }
    }

    /** 先用本地缓存，再拉后台 */
    fun refreshHotSearchesPreferCache() {
        // The cache is applied first so the list appears at once. It is assigned only when it
        // differs, which avoids a needless state write. The network refresh then always runs.
        HomeHotSearchStore.loadCachedKeywords().let {
            if (it.isNotEmpty() && hotSearches != it) hotSearches = it
        }
        loadHotSearches()
    }

    fun refreshHomeBbsFeedPreferCache() {
        // Same cache-then-network order as the hot searches. A null cache leaves the current feed
        // untouched.
        HomeBbsFeedStore.loadCachedFeed()?.let {
            if (homeBbsFeed != it) homeBbsFeed = it
        }
        loadHomeBbsFeed()
    }

    /**
     * Guarded by the loading flag. A null fetch keeps whatever feed is already shown, and the
     * store is written only through its update-if-changed call.
     */
    private fun loadHomeBbsFeed() {
        if (isLoadingHomeBbsFeed) return
        viewModelScope.launch {
            isLoadingHomeBbsFeed = true
            val feed = fetchHomeBbsFeed()
            isLoadingHomeBbsFeed = false
            if (feed != null) {
                if (homeBbsFeed != feed) homeBbsFeed = feed
                HomeBbsFeedStore.updateCachedFeedIfChanged(feed)
            }
        }
    }

    fun reloadSearchHistory() {
        searchHistory = ParseSearchHistoryStore.load()
    }

    /**
     * The store returns the updated list, which replaces the shown history.
     */
    fun removeSearchHistoryEntry(entry: ParseSearchHistoryEntry) {
        searchHistory = ParseSearchHistoryStore.remove(entry)
    }

    fun clearSearchHistory() {
        ParseSearchHistoryStore.clear()
        searchHistory = emptyList()
    }

    /**
     * Resets every piece of search state and cancels all running jobs. isParsing must be reset
     * here because a parse job cancelled during fetchParse never reaches its own reset line.
     */
    fun clearSearch() {
        searchQuery = ""
        suggestions = emptyList()
        parseError = null
        parseResult = null
        isParsingArticle = false
        parsingSourceItemKey = null
        showSourceTabs = false
        collectingBookTitle = null
        collectingJob?.cancel()
        sourceSearchJob?.cancel()
        parseJob?.cancel()
        isParsing = false
        lastKeywordSearch = ""
        sourceStates = SearchSource.entries.associateWith { SourceSearchState(it) }
    }

    /**
     * Call this after the UI has navigated, so the same result does not trigger navigation again.
     */
    fun consumeNavigation() {
        parseResult = null
    }

    fun selectSuggestion(suggestion: String) {
        searchQuery = suggestion
        suggestions = emptyList()
        isSearchExpanded = false
        // Also runs doParse, so picking a suggestion records it in history and starts a parse at
        // once.
        doParse(suggestion)
    }

    fun selectHotSearch(keyword: String) {
        searchQuery = keyword
        suggestions = emptyList()
        isSearchExpanded = false
        doParse(keyword)
    }

    /**
     * Uses the current query text. A blank query does nothing.
     */
    fun submitSearch() {
        if (searchQuery.isBlank()) return
        isSearchExpanded = false
        suggestions = emptyList()
        doParse(searchQuery)
    }

    /**
     * The first time a tab is chosen, it searches lazily with the last keyword. Tabs that were
     * already searched keep their results, and reselecting the current tab does nothing.
     */
    fun selectSource(source: SearchSource) {
        if (source == selectedSource) return
        selectedSource = source
        val state = sourceStates[source]!!
        if (!state.hasSearched && lastKeywordSearch.isNotBlank()) {
            searchSource(source, lastKeywordSearch)
        }
    }

    /**
     * Requests the next page, for example page 2 after page 1. It is skipped while a load is
     * running or when the source reports no more results.
     */
    fun loadMoreForSource(source: SearchSource) {
        val state = sourceStates[source] ?: return
        if (state.isLoading || !state.hasMore) return
        searchSource(source, lastKeywordSearch, state.currentPage + 1)
    }

    /**
     * Content is recorded in history before the request, so failed parses are also kept.
     */
    fun doParse(content: String) {
        if (content.isBlank()) return

        searchHistory = ParseSearchHistoryStore.record(content)

        // URL 和纯书名/ID 进不同路径
        val isUrl = containsUrl(content)

        // The previous parse is cancelled so its late response cannot replace this one.
        parseJob?.cancel()
        parseJob = viewModelScope.launch {
            // Clears all results and tab state and cancels the countdown and the source search
            // before the network call. The UI therefore never mixes old and new results.
            isParsing = true
            isParsingArticle = false
            parsingSourceItemKey = null
            parseError = null
            parseResult = null
            showSourceTabs = false
            collectingBookTitle = null
            collectingJob?.cancel()
            sourceSearchJob?.cancel()
            sourceStates = SearchSource.entries.associateWith { SourceSearchState(it) }

            val result = fetchParse(content)
            isParsing = false

            // A null result means the request itself failed, as opposed to a server-side ERROR
            // result.
            if (result == null) {
                parseError = "解析失败，请检查网络连接"
                return@launch
            }

            parseResult = result

            when (result.type) {
                // The countdown ends by calling doParse with the same content, which checks
                // whether collecting has finished.
                ParseResultType.COLLECTING -> {
                    collectingBookTitle = result.bookTitle
                    collectingRemainingSeconds = result.remainingSeconds ?: 300
                    startCollectingCountdown(content)
                }
                ParseResultType.ZHIHU_SEARCH -> {
                    // For keyword input, the ZHIHU tab gets the parse results. If that list is
                    // empty, the LOCAL tab is selected and searched instead.
                    if (!isUrl) {
                        // 书名/ID 搜知乎：显示 Tab，优先知乎
                        lastKeywordSearch = content
                        val zhihuItems = result.zhihuSearchResults?.map { it.toUnified() } ?: emptyList()
                        showSourceTabs = true
                        selectedSource = SearchSource.ZHIHU
                        val stateMap = sourceStates.toMutableMap()
                        // hasSearched is set so that selectSource does not start another search
                        // for this tab.
                        stateMap[SearchSource.ZHIHU] = SourceSearchState(SearchSource.ZHIHU, items = zhihuItems, hasSearched = true)
                        sourceStates = stateMap
                        if (zhihuItems.isEmpty()) {
                            selectedSource = SearchSource.LOCAL
                            searchSource(SearchSource.LOCAL, content)
                        }
                    } else {
                        // URL 解析出知乎搜索结果，直接显示，不显示 Tab
                        val zhihuItems = result.zhihuSearchResults?.map { it.toUnified() } ?: emptyList()
                        showSourceTabs = false
                        val stateMap = sourceStates.toMutableMap()
                        stateMap[SearchSource.ZHIHU] = SourceSearchState(SearchSource.ZHIHU, items = zhihuItems, hasSearched = true)
                        sourceStates = stateMap
                        selectedSource = SearchSource.ZHIHU
                    }
                }
                // There is no automatic retry. The user sees the filled-in title and the message,
                // and searches again.
                ParseResultType.SEARCH_TITLE -> {
                    searchQuery = result.searchTitle ?: ""
                    parseError = "ID转换失败，已自动填入书名，请重新搜索"
                }
                ParseResultType.ERROR -> {
                    // Short keyword input falls back to a LOCAL search and shows the error inside
                    // the ZHIHU tab. A URL, or text longer than 50 characters such as a pasted
                    // paragraph, shows the error as parseError instead.
                    if (!isUrl && content.length <= 50) {
                        lastKeywordSearch = content
                        showSourceTabs = true
                        selectedSource = SearchSource.LOCAL
                        val stateMap = sourceStates.toMutableMap()
                        stateMap[SearchSource.ZHIHU] = SourceSearchState(SearchSource.ZHIHU, error = result.errorMessage, hasSearched = true)
                        sourceStates = stateMap
                        searchSource(SearchSource.LOCAL, content)
                    } else {
                        parseError = result.errorMessage ?: "解析失败"
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Sends the mark to the article parser. Any non-null result, including an ERROR type, is
     * stored directly as parseResult.
     */
    fun parseZhihuArticle(mark: String) {
        viewModelScope.launch {
            isParsingArticle = true
            parseError = null
            val result = fetchParseArticle(mark)
            isParsingArticle = false
            if (result == null) {
                parseError = "解析失败，请稍后重试"
                return@launch
            }
            parseResult = result
        }
    }

    /**
     * Ignored while another item is parsing. The finally block clears the flag and the key even
     * when the coroutine is cancelled or throws.
     */
    fun parseSourceItem(item: UnifiedSearchItem) {
        if (isParsingArticle) return
        viewModelScope.launch {
            isParsingArticle = true
            parsingSourceItemKey = sourceItemKey(item)
            parseError = null
            try {
                when (item.source) {
                    SearchSource.ZHIHU -> {
                        // 用 mark 解析知乎文章
                        val result = fetchParseArticle(item.mark)
                        if (result != null) handleParseResult(result) else parseError = "解析失败"
                    }
                    // LOCAL items need no request. A bookId that is not numeric becomes 0.
                    SearchSource.LOCAL -> {
                        // 本地书源：直接跳转，带上 articleId 供详情页直连阅读
                        if (item.articleId != null) {
                            // When articleId is present, the result goes straight to reading. Em
                            // tags are removed from the title.
                            parseResult = ParseResult(
                                type = ParseResultType.DIRECT_READ,
                                bookId = item.bookId.toLongOrNull() ?: 0L,
                                articleId = item.articleId,
                                bookTitle = stripEmTags(item.title)
                            )
                        } else {
                            parseResult = ParseResult(
                                type = ParseResultType.BOOK_DETAIL,
                                bookId = item.bookId.toLongOrNull() ?: 0L
                            )
                        }
                    }
                    else -> {
                        // Other sources turn the item into a page URL and have the backend parse
                        // that URL.
                        val url = buildUrlForSource(item)
                        val result = fetchParseUrl(url)
                        if (result != null) handleParseResult(result) else parseError = "解析失败，请检查网络"
                    }
                }
            } finally {
                isParsingArticle = false
                parsingSourceItemKey = null
            }
        }
    }

    /**
     * ERROR results become parseError, and every other type becomes parseResult for navigation.
     */
    private fun handleParseResult(result: ParseResult) {
        when (result.type) {
            ParseResultType.ERROR -> {
                parseError = result.errorMessage ?: "解析失败"
            }
            else -> parseResult = result
        }
    }

    /**
     * Joins the identifying fields with "|". The title is stripped of em tags so highlighted and
     * plain copies match. For example, LOCAL, mark "", bookId "12", no articleId, title
     * "<em>A</em>B" and author "C" give "LOCAL||12||AB|C".
     */
    private fun sourceItemKey(item: UnifiedSearchItem): String {
        return listOf(
            item.source.name,
            item.mark,
            item.bookId,
            item.articleId?.toString().orEmpty(),
            stripEmTags(item.title),
            item.author
        ).joinToString("|")
    }

    /**
     * Puts the item's bookId into a per-source page URL. QIMAO picks its path segment by bookType,
     * using the short-story path only when bookType is 4. Sources not listed yield an empty
     * string.
     */
    private fun buildUrlForSource(item: UnifiedSearchItem): String {
        return when (item.source) {
            SearchSource.JJ -> "https://www.jjwxc.net/onebook.php?novelid=${item.bookId}"
            SearchSource.QIDIAN -> "https://www.qidian.com/book/${item.bookId}/"
            SearchSource.FANQIE -> "https://m.toutiao.com/novel/book/page/v1/share/page/?book_id=${item.bookId}"
            SearchSource.QIMAO -> {
                val type = if (item.bookType == 4) "short-story-detail" else "article-detail"
                "https://app-share.wtzw.com/app-h5/freebook/$type/${item.bookId}"
            }
            SearchSource.SHUQI_SHORT -> "https://t.shuqi.com/shortNovel/reader/${item.bookId}"
            SearchSource.SHUQI_LONG -> "http://c10.shuqireader.com/sapi/book/sharecover/?bookId=${item.bookId}&anyUpTime=1670376345&topClass=502&platform=ios"
            else -> ""
        }
    }

    /**
     * Cancels the previous source search. A cancelled job cannot clear its own loading flag, so
     * any state still loading is first marked not loading, with hasSearched kept only if it
     * already holds items.
     */
    private fun searchSource(source: SearchSource, keyword: String, page: Int = 1) {
        sourceSearchJob?.cancel()
        sourceStates = sourceStates.mapValues { (_, s) -> if (s.isLoading) s.copy(isLoading = false, hasSearched = s.items.isNotEmpty()) else s }
        sourceSearchJob = viewModelScope.launch {
            updateSourceState(source) {
                // Page 1 clears the old items and marks the tab searched. Later pages keep the
                // items so new ones can be appended.
                if (page == 1) {
                    it.copy(items = emptyList(), isLoading = true, error = null, hasSearched = true)
                } else {
                    it.copy(isLoading = true, error = null)
                }
            }

            // ZHIHU has no fetch here and yields null, which takes the failure branch. FANQIE is
            // always requested without a page number.
            val result = when (source) {
                SearchSource.ZHIHU -> null // 知乎结果由 doParse 填充
                SearchSource.LOCAL -> fetchLocalSearch(keyword, page)
                SearchSource.FANQIE -> fetchKSearch(source.apiPath, keyword, null)
                else -> fetchKSearch(source.apiPath, keyword, page)
            }

            if (result == null) {
                updateSourceState(source) { it.copy(isLoading = false, error = "搜索失败") }
                return@launch
            }

            val (items, hasMore) = result
            // Page 1 replaces the list and later pages append to it. The empty-result message
            // appears only when page 1 is empty. For example, an empty page 2 keeps the page 1
            // items, shows no error and takes hasMore from the server.
            updateSourceState(source) { state ->
                val merged = if (page == 1) items else state.items + items
                state.copy(
                    items = merged, isLoading = false,
                    error = if (merged.isEmpty() && page == 1) "暂无搜索结果" else null,
                    hasMore = hasMore, currentPage = page
                )
            }
        }
    }

    /**
     * Copies the map, replaces one entry and reassigns the map, so the state object changes and
     * observers see it. The !! relies on the map having every source.
     */
    private fun updateSourceState(source: SearchSource, update: (SourceSearchState) -> SourceSearchState) {
        val stateMap = sourceStates.toMutableMap()
        stateMap[source] = update(stateMap[source]!!)
        sourceStates = stateMap
    }

    /**
     * Counts down once per second, so 300 seconds takes about five minutes. When the count reaches
     * zero or starts at zero, the same content is parsed again. That can produce another
     * COLLECTING result and another countdown.
     */
    private fun startCollectingCountdown(content: String) {
        collectingJob?.cancel()
        collectingJob = viewModelScope.launch {
            while (collectingRemainingSeconds > 0) {
                delay(1000)
                collectingRemainingSeconds--
            }
            doParse(content)
        }
    }

    /**
     * A null result keeps the current list. The cache is written only through its
     * update-if-changed call.
     */
    private fun loadHotSearches() {
        if (isLoadingHotSearch) return
        viewModelScope.launch {
            isLoadingHotSearch = true
            val keywords = fetchHotSearch()
            isLoadingHotSearch = false
            keywords?.let {
                if (hotSearches != it) hotSearches = it
                HomeHotSearchStore.updateCachedKeywordsIfChanged(it)
            }
        }
    }

    private var suggestJob: Job? = null

    // --- 工具函数 ---
    private fun stripEmTags(text: String): String = text.replace(Regex("</?em>"), "")

    /**
     * ZHIHU items have an empty bookId. Their identity comes from mark, which parseSourceItem uses
     * for the article request.
     */
    private fun ZhihuSearchItem.toUnified() = UnifiedSearchItem(
        source = SearchSource.ZHIHU, title = title, author = author,
        intro = intro, cover = cover, bookId = "", mark = mark
    )

    /**
     * The token is sent only when non-empty. Success requires code 0 and a hot_searches list. Any
     * other code, a missing field or any exception gives null.
     */
    private suspend fun fetchHotSearch(): List<String>? = withContext(Dispatchers.IO) {
        try {
            val params = mutableMapOf<String, Any>(
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID
            )
            if (UserSession.token.isNotEmpty()) params["token"] = UserSession.token
            val result = securePost(
                "http://203.0.113.1:54726/api/app/an/a/api/get_hot_search.php",
                params,
                logTag = "fetchHotSearch",
            )
            if (result != null && (result["code"] as? Double)?.toInt() == 0) {
                (result["data"] as? Map<*, *>)?.get("hot_searches") as? List<String>
            } else null
        } catch (_: Exception) { null }
    }

    /**
     * A disabled section yields an empty list whatever the payload holds. Items without a numeric
     * post_id are dropped. jumpType defaults to "bbs_post", and the other ids default to 0.
     */
    private suspend fun fetchHomeBbsFeed(): HomeBbsFeed? = withContext(Dispatchers.IO) {
        try {
            val params = mutableMapOf<String, Any>(
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID
            )
            if (UserSession.token.isNotEmpty()) params["token"] = UserSession.token
            val result = securePost(
                "http://203.0.113.1:54726/api/app/an/a/api/get_home_bbs_feed.php",
                params,
                logTag = "fetchHomeBbsFeed",
            )
            if (result != null && (result["code"] as? Double)?.toInt() == 0) {
                val data = result["data"] as? Map<*, *> ?: return@withContext null
                val noticeSection = data["notice_section"] as? Map<*, *>
                val hotSection = data["hot_post_section"] as? Map<*, *>
                val noticeCfg = HomeBbsSectionConfig(
                    enabled = noticeSection?.get("enabled") as? Boolean ?: false,
                    title = noticeSection?.get("title") as? String ?: "",
                )
                val hotCfg = HomeBbsSectionConfig(
                    enabled = hotSection?.get("enabled") as? Boolean ?: false,
                    title = hotSection?.get("title") as? String ?: "",
                )
                @Suppress("UNCHECKED_CAST")
                val notices = if (noticeCfg.enabled) {
                    ((data["notices"] as? List<Map<*, *>>) ?: emptyList()).mapNotNull { item ->
                        val postId = (item["post_id"] as? Double)?.toLong() ?: return@mapNotNull null
                        HomeNoticeItem(
                            noticeId = (item["notice_id"] as? Double)?.toLong() ?: 0L,
                            title = item["title"] as? String ?: "",
                            postId = postId,
                            jumpType = item["jump_type"] as? String ?: "bbs_post",
                        )
                    }
                } else {
                    emptyList()
                }
                @Suppress("UNCHECKED_CAST")
                val hotPosts = if (hotCfg.enabled) {
                    ((data["hot_posts"] as? List<Map<*, *>>) ?: emptyList()).mapNotNull { item ->
                        val postId = (item["post_id"] as? Double)?.toLong() ?: return@mapNotNull null
                        HomeHotPostItem(
                            hotId = (item["hot_id"] as? Double)?.toLong() ?: 0L,
                            title = item["title"] as? String ?: "",
                            intro = item["intro"] as? String ?: "",
                            coverUrl = item["cover_url"] as? String ?: "",
                            postId = postId,
                            jumpType = item["jump_type"] as? String ?: "bbs_post",
                        )
                    }
                } else {
                    emptyList()
                }
                HomeBbsFeed(noticeCfg, hotCfg, notices, hotPosts)
            } else null
        } catch (e: Exception) {
            // Unlike fetchHotSearch, failures here are logged before returning null.
            SecurityManager.devLog("fetchHomeBbsFeed error: ${e.message}")
            null
        }
    }

    /**
     * Runs on the caller's dispatcher after the debounce, and only the request moves to IO. A null
     * result keeps the previous suggestions.
     */
    private suspend fun fetchSearchSuggestions(keyword: String) {
        isLoadingSuggestions = true
        val results = withContext(Dispatchers.IO) {
            searchSuggestionsRequest(keyword)
        }
        isLoadingSuggestions = false
        results?.let { suggestions = it }
    }

    private suspend fun fetchParse(content: String): ParseResult? = withContext(Dispatchers.IO) {
        parseContentRequest(content)
    }

    /**
     * The checks run in a fixed order: code 202, then the exact message text, then a results list,
     * then bookinfo together with chapters, and last the bare ids. The first match wins.
     */
    fun parseDataToResult(data: Map<String, Any?>): ParseResult {
        val code = (data["code"] as? Double)?.toInt()
        when {
            code == 202 -> {
                return ParseResult(
                    type = ParseResultType.COLLECTING,
                    platform = (data["platform"] as? Double)?.toInt(),
                    bookTitle = data["book_title"] as? String,
                    remainingSeconds = (data["remaining_seconds"] as? Double)?.toInt() ?: 300
                )
            }
            (data["message"] as? String) == "请尝试搜索书籍标题" -> {
                return ParseResult(
                    type = ParseResultType.SEARCH_TITLE,
                    searchTitle = data["title"] as? String,
                    platform = (data["platform"] as? Double)?.toInt()
                )
            }
            // Any list here gives ZHIHU_SEARCH, even an empty one. For keyword input, doParse
            // turns an empty list into the LOCAL fallback.
            data["results"] is List<*> -> {
                @Suppress("UNCHECKED_CAST")
                val rawList = (data["results"] as? List<Map<String, Any?>>)
                    ?: emptyList()
                val items = rawList.map {
                    ZhihuSearchItem(
                        title = it["title"] as? String ?: "",
                        mark = it["mark"] as? String ?: "",
                        cover = it["cover"] as? String ?: "",
                        author = it["author"] as? String ?: "",
                        intro = it["content"] as? String ?: "",
                        articleNum = (it["article_num"] as? Double)?.toInt() ?: 0
                    )
                }
                return ParseResult(type = ParseResultType.ZHIHU_SEARCH, zhihuSearchResults = items)
            }
            // Both fields must be present. If either is missing, the payload falls through to the
            // id-based branch.
            data["bookinfo"] is Map<*, *> && data["chapters"] is List<*> -> {
                @Suppress("UNCHECKED_CAST")
                val bookinfo = data["bookinfo"] as Map<String, Any?>
                @Suppress("UNCHECKED_CAST")
                val chaptersRaw = data["chapters"] as List<Map<String, Any?>>
                // A missing book_id gives 0. A chapter with a missing article_id also gets 0.
                val bookDetail = BookDetail(
                    bookId = (data["book_id"] as? Double)?.toLong() ?: 0,
                    bookTitle = bookinfo["book_title"] as? String ?: "",
                    bookAbstract = bookinfo["book_abstract"] as? String ?: "",
                    bookCover = bookinfo["book_cover"] as? String ?: "",
                    authorName = bookinfo["author_name"] as? String ?: "",
                    authorAvatar = bookinfo["author_avatar"] as? String ?: "",
                    articleNum = (bookinfo["article_num"] as? Double)?.toInt() ?: 0,
                    sucstatus = bookinfo["sucstatus"] as? String ?: "",
                    categories = bookinfo["categories"] as? List<String> ?: emptyList(),
                    chapters = chaptersRaw.map {
                        ChapterInfo(
                            articleId = (it["article_id"] as? Double)?.toLong() ?: 0,
                            articleSort = (it["article_sort"] as? Double)?.toInt() ?: 0,
                            articleTitle = it["article_title"] as? String ?: "",
                            authorName = it["author_name"] as? String,
                            authorAvatar = it["author_avatar"] as? String
                        )
                    }
                )
                return ParseResult(
                    type = ParseResultType.BOOK_DETAIL,
                    bookId = bookDetail.bookId,
                    articleId = (data["article_id"] as? Double)?.toLong(),
                    bookInfo = bookDetail,
                    chapters = bookDetail.chapters
                )
            }
            else -> {
                val bookId = (data["book_id"] as? Double)?.toLong()
                val articleId = (data["article_id"] as? Double)?.toLong()
                val platform = (data["platform"] as? Double)?.toInt()
                // With both book_id and article_id the result is DIRECT_READ. With only book_id it
                // is BOOK_DETAIL. With neither it is ERROR.
                return when {
                    articleId != null && bookId != null -> ParseResult(
                        type = ParseResultType.DIRECT_READ,
                        bookId = bookId,
                        articleId = articleId,
                        platform = platform,
                        bookTitle = data["book_title"] as? String
                    )
                    bookId != null -> ParseResult(
                        type = ParseResultType.BOOK_DETAIL,
                        bookId = bookId,
                        platform = platform,
                        bookTitle = data["book_title"] as? String
                    )
                    else -> ParseResult(
                        type = ParseResultType.ERROR,
                        errorMessage = "无法解析返回数据"
                    )
                }
            }
        }
    }

    private suspend fun fetchParseArticle(mark: String): ParseResult? = withContext(Dispatchers.IO) {
        parseArticleRequest(mark)
    }

    private suspend fun fetchParseUrl(url: String): ParseResult? = withContext(Dispatchers.IO) {
        parseUrlRequest(url)
    }

    private suspend fun fetchLocalSearch(keyword: String, page: Int): Pair<List<UnifiedSearchItem>, Boolean>? = withContext(Dispatchers.IO) {
        requestLocalSearch(keyword, page)
    }

    private suspend fun fetchKSearch(apiPath: String, keyword: String, page: Int?): Pair<List<UnifiedSearchItem>, Boolean>? = withContext(Dispatchers.IO) {
        requestKSearch(keyword, page, apiPath)
    }

    /**
     * Each source names its fields differently. This maps them onto one item shape, with
     * empty-string defaults for missing fields.
     */
    fun mapKSearchItem(source: SearchSource, item: Map<String, Any?>): UnifiedSearchItem {
        return when (source) {
            // The intro falls back to "info" when "abstract" is blank. A chapter count appears as
            // "N章" only when it is above 0.
            SearchSource.JJ -> UnifiedSearchItem(
                source = source,
                title = item["title"] as? String ?: "",
                author = item["author"] as? String ?: "",
                intro = (item["abstract"] as? String)?.takeIf { it.isNotBlank() } ?: (item["info"] as? String ?: ""),
                cover = item["cover"] as? String ?: "",
                category = item["category"] as? String ?: "",
                wordCount = (item["chapter_count"] as? Double)?.toInt()?.takeIf { it > 0 }?.let { "${it}章" } ?: "",
                bookId = item["book_id"] as? String ?: ""
            )
            // A status of 0 means finished and anything else means ongoing. book_id may arrive as
            // a string or a number.
            SearchSource.QIDIAN -> UnifiedSearchItem(
                source = source,
                title = item["book_name"] as? String ?: "",
                author = item["author_name"] as? String ?: "",
                intro = item["description"] as? String ?: "",
                category = item["category_name"] as? String ?: "",
                status = if ((item["status"] as? Double)?.toInt() == 0) "完结" else "连载",
                wordCount = formatWordCount((item["words_count"] as? Double)?.toLong() ?: 0),
                bookId = (item["book_id"] as? String) ?: ((item["book_id"] as? Double)?.toLong()?.toString() ?: "")
            )
            // Here creation_status is compared as the string "0", not as a number.
            SearchSource.FANQIE -> UnifiedSearchItem(
                source = source,
                title = item["title"] as? String ?: "",
                author = item["author"] as? String ?: "",
                intro = item["abstract"] as? String ?: "",
                category = item["category"] as? String ?: "",
                status = if (item["creation_status"] as? String == "0") "完结" else "连载",
                bookId = item["book_id"] as? String ?: ""
            )
            // bookType defaults to 1. buildUrlForSource later reads it to choose the URL path.
            SearchSource.QIMAO -> UnifiedSearchItem(
                source = source,
                title = item["title"] as? String ?: "",
                author = item["author"] as? String ?: "",
                intro = item["intro"] as? String ?: "",
                cover = item["image_link"] as? String ?: "",
                category = item["ptags"] as? String ?: "",
                status = if (item["is_over"] as? String == "1") "完结" else "连载",
                score = item["score"] as? String ?: "",
                bookId = item["book_id"] as? String ?: "",
                bookType = (item["book_type"] as? Double)?.toInt() ?: 1,
                extra = mapOf("sub_title" to (item["sub_title"] as? String ?: "")),
            )
            // A numeric book_id is tried first and a string second. The category joins whichever
            // of the two category names are present.
            SearchSource.SHUQI_SHORT, SearchSource.SHUQI_LONG -> UnifiedSearchItem(
                source = source,
                title = item["book_name"] as? String ?: "",
                author = item["author"] as? String ?: "",
                cover = item["img_url"] as? String ?: "",
                category = listOfNotNull(
                    item["first_category_name"] as? String,
                    item["second_category_name"] as? String
                ).joinToString(" · "),
                status = item["state"] as? String ?: "",
                wordCount = formatWordCount((item["word_count"] as? Double)?.toLong() ?: 0),
                bookId = (item["book_id"] as? Double)?.toLong()?.toString() ?: (item["book_id"] as? String ?: "")
            )
            else -> UnifiedSearchItem(source)
        }
    }

    /**
     * Uses integer division, so 123456 gives "12万字" and 9999 gives "9999字". Zero or negative
     * counts give an empty string.
     */
    private fun formatWordCount(count: Long): String {
        return when {
            count >= 10000 -> "${count / 10000}万字"
            count > 0 -> "${count}字"
            else -> ""
        }
    }

    /**
     * A public suspend helper that moves the request to the IO dispatcher, so callers may use it
     * from the main thread.
     */
    suspend fun fetchBookDetail(bookId: Long): BookDetail? = withContext(Dispatchers.IO) {
        requestBookDetail(bookId)
    }

    suspend fun refreshChapters(bookId: Long): Pair<String, Int>? = withContext(Dispatchers.IO) {
        refreshChaptersRequest(bookId)
    }

    /**
     * Blocks the calling thread. Every caller in this class wraps it in
     * withContext(Dispatchers.IO). The timeout is given in seconds and used for both connect and
     * read, so the default 30 becomes 30000 ms.
     */
    fun securePost(
        url: String,
        params: Map<String, Any?>,
        timeoutSec: Int = 30,
        logTag: String,
    ): Map<String, Any?>? {
        return SecureRequestHelper.postEncryptedBlocking(
            url, params,
            SecureRequestHelper.Options(
                connectTimeoutMs = timeoutSec * 1000,
                readTimeoutMs = timeoutSec * 1000,
                logTag = logTag,
            )
        )
    }

}
